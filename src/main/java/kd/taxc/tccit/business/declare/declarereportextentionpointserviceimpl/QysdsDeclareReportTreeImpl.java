/*
 * Builds the navigation tree of report sheets for an enterprise income tax annual return. Both
 * tree methods read all "tpo_qysds_types" rows of type "sbb" and skip sheets marked as not
 * declared. Each remaining row becomes a TreeNode pointing at its parent row, and
 * TreeUtils.buildWithChildren nests the nodes. loadTree takes the not-declared sheets from saved
 * tccit_qysds_tab rows of the return, while loadTreeByCurrentData takes them from in-memory cell
 * values. Each method returns a map holding "treeData" and, when a node was requested, "selected".
 */
package kd.taxc.tccit.business.declare.declarereportextentionpointserviceimpl;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereporttree.service.DeclareReportTreeService;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.declare.model.response.DeclareResponseModel;
import kd.taxc.bdtaxr.common.tctb.common.util.TreeUtils;
import kd.taxc.tccit.business.policy.YearReportPreSelectService;

public class QysdsDeclareReportTreeImpl implements DeclareReportTreeService {
    /**
     * These two sheet numbers are always visible in show, whatever the selection list holds.
     */
    private static String TAB_NUMBER = "A199998";
    private static String TAB_NUMBER_ORIGIN = "A199999";



    @Override
    public Map<String, Object> loadTree(DeclareRequestModel requestModel, String selectNode, String sourceFrom) {
        QFilter qFilter = new QFilter("type", "=", "sbb");

        DynamicObjectCollection dcs = QueryServiceHelper.query("tpo_qysds_types", "id,name,title,number,parent", new QFilter[]{qFilter}, "order");
        // An empty catalogue yields null rather than an empty map, so callers must check for it.
        if (dcs == null || dcs.isEmpty()) {
            return null;
        }
        // Rows of this return with tabname "0" list, by ewblxh, the sheet numbers to leave out of
        // the tree.
        DynamicObjectCollection notDeclaredSheetObjs = QueryServiceHelper.query("tccit_qysds_tab", "ewblxh", new QFilter[]{new QFilter("sbbid", "=", String.valueOf(requestModel.getId())), new QFilter("tabname", "=", "0")});
        List<String> notDeclaredSheets = CollectionUtils.isEmpty(notDeclaredSheetObjs) ? new ArrayList<>() : notDeclaredSheetObjs.stream().map(d -> d.getString("ewblxh")).collect(Collectors.toList());
        // The localized title is the default selection. It is replaced only when selectNode equals
        // a kept sheet number, ignoring case; the last matching row wins.
        String selectNumber = ResManager.loadKDString("企业所得税年度纳税申报表填报表", "QysdsDeclareReportTreeImpl_0", "taxc-tccit", new Object[0]);
        List<TreeNode> nodeList = new ArrayList<>();
        TreeNode leftRoot;
        for (DynamicObject obj : dcs) {
            leftRoot = new TreeNode();
            String id = obj.getString("id");
            String parentid;
            String number;
            // parentid briefly holds the sheet number for the selection check and is reassigned to
            // the real parent further down.
            parentid = obj.getString("number");
            number = parentid;
            // Hidden sheets are skipped before the selection check, so requesting a hidden sheet
            // leaves the default title selected.
            if (notDeclaredSheets.contains(number)) {
                continue;
            }
            if (selectNode != null && selectNode.equalsIgnoreCase(parentid)) {
                selectNumber = number;
            }
            String name = obj.getString("name");
            if (StringUtils.isEmpty(name)) {
                name = obj.getString("title");
            }
            parentid = obj.getString("parent");
            leftRoot.setId(id);
            leftRoot.setText(name);
            leftRoot.setType(number);
            leftRoot.setParentid(parentid);
            nodeList.add(leftRoot);
        }
        List<TreeNode> treeNodes = TreeUtils.buildWithChildren(nodeList);
        Map<String, Object> data = new HashMap<>();
        data.put("treeData", treeNodes);

        if (StringUtils.isNotEmpty(selectNode))
            data.put("selected", selectNumber);
        return data;

    }


    /**
     * The checks run in order. First, showCard with A107041 gives TRUE. Next, sourceFrom "2" or an
     * empty declareidList gives TRUE. Otherwise the result is TRUE only if id is listed or number
     * is whitelisted. For example, sourceFrom "1", list ["10"], id "11" and number "A100000" give
     * FALSE.
     */
    static Boolean show(String sourceFrom, List<String> declareidList, String id, String number, Boolean showCard) {
        List<String> whiteList = Lists.newArrayList(TAB_NUMBER, TAB_NUMBER_ORIGIN);
        Boolean notSelect = StringUtils.equals(sourceFrom, "2") || declareidList.size() == 0;
        if (showCard && "A107041".equals(number)) {
            return Boolean.TRUE;
        }
        if (notSelect) {
            return Boolean.TRUE;
        }
        if (declareidList.contains(id) || whiteList.contains(number)) {
            return Boolean.TRUE;
        } else {
            return Boolean.FALSE;
        }
    }

    /**
     * @param requestModel 请求模型
     * @param responseModel 响应模型
     * @param selectNode 选中的节点
     * @param sourceFrom 来源
     * @param currentData 当前数据
     */
    @Override
    public Map<String, Object> loadTreeByCurrentData(DeclareRequestModel requestModel, DeclareResponseModel responseModel, String selectNode, String sourceFrom, Map<String, String> currentData) {
        List<String> notDeclaredSheets = new ArrayList<>();
        // Each cell key is expected to contain "#", and its second part is the sheet number. A
        // value of "0" in currentData hides that sheet.
        YearReportPreSelectService.cellKeyList.stream().forEach(e->{
            if("0".equals(currentData.get(e))){
                notDeclaredSheets.add(e.split("#")[1]);
            }
        });
        QFilter qFilter = new QFilter("type", "=", "sbb");
        DynamicObjectCollection dcs = QueryServiceHelper.query("tpo_qysds_types", "id,name,title,number,parent", 
                new QFilter[]{qFilter}, "order,number");
        if (dcs == null || dcs.isEmpty()) {
            return null;
        }
        String selectNumber = ResManager.loadKDString("企业所得税年度纳税申报表填报表", "QysdsDeclareReportTreeImpl_0", "taxc-tccit", new Object[0]);
        List<TreeNode> nodeList = new ArrayList<>();
        TreeNode leftRoot;
        for (DynamicObject obj : dcs) {
            leftRoot = new TreeNode();
            String id = obj.getString("id");
            String parentid;
            String number;
            parentid = obj.getString("number");
            number = parentid;
            if (notDeclaredSheets.contains(number)) {
                continue;
            }
            if (selectNode != null && selectNode.equalsIgnoreCase(parentid)) {
                selectNumber = number;
            }
            String name = obj.getString("name");
            if (StringUtils.isEmpty(name)) {
                name = obj.getString("title");
            }
            parentid = obj.getString("parent");
            // For this one template, A107010 and A107040 are dropped, and A107011, A107012,
            // A107041 and A107042 are reattached under node "22100000". This happens after the
            // selection check, so a dropped sheet can still end up as selectNumber.
            if(requestModel.getTemplateId()==2154552599699837952L) {
                if("A107010".equals(number)||"A107040".equals(number)) {
                    continue;
                }
                if("A107011".equals(number)||"A107012".equals(number)) {
                    parentid = "22100000";
                }
                if("A107041".equals(number)||"A107042".equals(number)) {
                    parentid = "22100000";
                }
            }
            leftRoot.setId(id);
            leftRoot.setText(name);
            leftRoot.setType(number);
            leftRoot.setParentid(parentid);
            nodeList.add(leftRoot);
        }
        // Nodes are linked by parentid; a node whose parent was skipped depends on how TreeUtils
        // treats a missing parent.
        List<TreeNode> treeNodes = TreeUtils.buildWithChildren(nodeList);
        Map<String, Object> data = new HashMap<>();
        data.put("treeData", treeNodes);

        if (StringUtils.isNotEmpty(selectNode))
            data.put("selected", selectNumber);
        return data;

    }
}
