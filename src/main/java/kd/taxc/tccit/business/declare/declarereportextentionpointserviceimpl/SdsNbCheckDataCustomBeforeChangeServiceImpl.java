/*
 * Guards and cascades checkbox edits on the annual income tax report. checkDataCustomBeforeChange
 * refuses to set a sheet-selection cell from YearReportPreSelectService.cellKeyList to "0" while
 * that sheet still holds a value that checkEmpty treats as filled. afterChangeData keeps the
 * parent and child checkboxes in nodeMap consistent: unticking a parent unticks its ticked
 * children, and ticking a child ticks an unticked parent. For MODEL3 both methods read the edited
 * cell from the change-cell map and rewrite stored "a#b#c" keys into the "a_b#a_c" form that
 * version uses.
 */
package kd.taxc.tccit.business.declare.declarereportextentionpointserviceimpl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereportchangedata.service.DeclareReportChangeDataService;
import kd.taxc.bdtaxr.common.enums.tpo.ModelVersionEnum;
import kd.taxc.bdtaxr.common.refactor.formula.verify.CheckResult;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.metadata.domain.EntityField;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.bdtaxr.common.vo.DeclareChangeDataCheckCustomVo;
import kd.taxc.tccit.business.policy.YearReportPreSelectService;

/**
 * 年报单元格变更前校验及变更后联动处理服务实现
 */
public class SdsNbCheckDataCustomBeforeChangeServiceImpl implements DeclareReportChangeDataService {

    /**
     * Checkbox states are compared as these exact strings: "1" is ticked and "0" is unticked.
     */
    private static String CHECK_BOX_YES = "1";
    private static String CHECK_BOX_NO = "0";

    /**
     * Maps a parent checkbox key to its child keys in the three-part "entity#sheet#field" form. It
     * is static and shared by all instances, and is only read after the static block fills it.
     */
    private static Map<String,List<String>> nodeMap = new HashMap(16);

    static {
        // For example, the A107010 selection is the parent of A107011 and A107012, so it drives
        // them in afterChangeData.
        nodeMap.put("tccit_qysds_tab#A107010#tabname", Arrays.asList("tccit_qysds_tab#A107011#tabname", "tccit_qysds_tab#A107012#tabname"));
        nodeMap.put("tccit_qysds_tab#A107040#tabname", Arrays.asList("tccit_qysds_tab#A107041#tabname", "tccit_qysds_tab#A107042#tabname"));
    }

    /**
     * Passes with an empty message unless the edit unticks a listed cell and its sheet is not
     * empty, or the sheet or current data cannot be resolved.
     */
    public CheckResult checkDataCustomBeforeChange(DeclareChangeDataCheckCustomVo declareChangeDataCheckCustomVo) {
        String resultMsg = "";
        String changeCellKey = declareChangeDataCheckCustomVo.getChangeCellId();
        String changeCellValue = declareChangeDataCheckCustomVo.getChangeCellValue();

        Map<String, String> keyMap = new HashMap<>(16);
        List<String> cellKeyList = new ArrayList(16);
        // For MODEL3 only the first entry of the change-cell map counts, so that map must hold at
        // least one entry, or next() throws NoSuchElementException.
        if (StringUtil.isNotBlank(declareChangeDataCheckCustomVo.getVersion()) && ModelVersionEnum.MODEL3.getVersion().equals(declareChangeDataCheckCustomVo.getVersion())) {
            // v3返回的是当次修改的单元格
            changeCellKey = (String) declareChangeDataCheckCustomVo.getChangeCellMap().keySet().iterator().next();
            changeCellValue = (String) declareChangeDataCheckCustomVo.getChangeCellMap().values().iterator().next();

            // 特殊处理
            YearReportPreSelectService.cellKeyList.stream().forEach(v -> {
                // Rewrites "a#b#c" into "a_b#a_c", so "x#A1#n" becomes "x_A1#x_n". Every listed
                // key needs at least two '#' separators, or split[2] is out of bounds.
                String[] split = v.split("#");
                StringBuilder cellKey = new StringBuilder(split[0]).append("_").append(split[1]).append("#").append(split[0]).append("_").append(split[2]);
                cellKeyList.add(cellKey.toString());

                // Remembers the original key so that the sheet name can later be taken from its
                // middle segment.
                keyMap.put(cellKey.toString(), v);
            });

        } else {
            // Outside MODEL3 the keys are matched as they are, and keyMap stays empty.
            cellKeyList.addAll(YearReportPreSelectService.cellKeyList);
        }


        // 判断是否是需要校验的节点
        if (cellKeyList.contains(changeCellKey) && changeCellValue.equals(CHECK_BOX_NO)) {
            // 是否存在数据
            Map<String, String> sheetIdNames = declareChangeDataCheckCustomVo.getSheetIdNames();
            Map<String, Map<String, String>> sheetCellMap = declareChangeDataCheckCustomVo.getSheetCellMap();
            Map<String, String> currentSheetCells = null;
            // By default the sheet name is the middle segment of the changed key. For a rewritten
            // key that segment is "a_c" and not the sheet, so the next step replaces it with the
            // original middle segment, such as "A1".
            String sheetName = changeCellKey.split("#")[1];
            if (EmptyCheckUtils.isNotEmpty(keyMap) && keyMap.containsKey(changeCellKey)) {
                sheetName = keyMap.get(changeCellKey).split("#")[1];
            }
            for (Map.Entry<String, String> entry : sheetIdNames.entrySet()) {
                // Substring match on the sheet's display name. The first match in the map's
                // iteration order wins.
                if (entry.getValue().contains(sheetName)) {
                    String sheetId = entry.getKey();
                    currentSheetCells = sheetCellMap.get(sheetId);
                    break;
                }
            }
            // No matching sheet, or no cell map for its id, counts as broken template data.
            if (currentSheetCells == null) {
                resultMsg = ResManager.loadKDString("模板数据异常。", "SdsNbCheckDataCustomBeforeChangeServiceImpl_0", "taxc-tccit", new Object[0]);
                return new CheckResult(resultMsg, false);
            }
            Map<String, String> currentDatas = declareChangeDataCheckCustomVo.getCurrentMap();
            Map<String, EntityField> typeMap = declareChangeDataCheckCustomVo.getTypeMap();
            if (currentDatas == null || typeMap == null) {
                resultMsg = ResManager.loadKDString("数据异常。", "SdsNbCheckDataCustomBeforeChangeServiceImpl_1", "taxc-tccit", new Object[0]);
                return new CheckResult(resultMsg, false);
            }
            // Each cell of the sheet is looked up by key in the current values and field types.
            // The first cell that is not empty fails the check and names the sheet.
            for (String key : currentSheetCells.keySet()) {
                if (!this.checkEmpty(currentDatas.get(key), typeMap.get(key))) {
                    resultMsg = String.format(ResManager.loadKDString("表单“%s”存在数据，请先清空后再选择。", "SdsNbCheckDataCustomBeforeChangeServiceImpl_2", "taxc-tccit", new Object[0]), sheetName);
                    return new CheckResult(resultMsg, false);
                }
            }
        }

        return new CheckResult(resultMsg, true);
    }

    /**
     * 为null/数值为0的返回true/文本为空的返回true
     */
    private boolean checkEmpty(String value, EntityField type) {
        // A blank value is empty whatever its type. A value with no known type counts as filled. A
        // decimal such as "0.00" compares equal to zero and so counts as empty, but text that is
        // not numeric makes new BigDecimal throw NumberFormatException. For Basedata only "0" is
        // empty. Any other non-blank value counts as filled.
        if (StringUtil.isBlank(value)) {
            return true;
        }
        if (type == null) {
            return false;
        }
        if ("decimal".equalsIgnoreCase(type.getFieldType())) {
            BigDecimal valueDecimal = new BigDecimal(value);
            if (valueDecimal.compareTo(BigDecimal.ZERO) == 0) {
                return true;
            }
        }
        if ("Basedata".equalsIgnoreCase(type.getFieldType())) {
            if ("0".equalsIgnoreCase(value)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns null for null input. Otherwise it edits the VO's current map in place and returns
     * that same map.
     */
    public Map<String, String> afterChangeData(DeclareChangeDataCheckCustomVo declareChangeDataCheckCustomVo) {

        if (declareChangeDataCheckCustomVo == null) {
            return null;
        }

        String changeCellKey = declareChangeDataCheckCustomVo.getChangeCellId();
        String changeCellValue = declareChangeDataCheckCustomVo.getChangeCellValue();

        // 特殊处理
        Map<String, List<String>> nodeTreeMap = nodeMap;
        if (StringUtil.isNotBlank(declareChangeDataCheckCustomVo.getVersion()) && ModelVersionEnum.MODEL3.getVersion().equals(declareChangeDataCheckCustomVo.getVersion())) {
            // v3返回的是当次修改的单元格
            changeCellKey = (String) declareChangeDataCheckCustomVo.getChangeCellMap().keySet().iterator().next();
            changeCellValue = (String) declareChangeDataCheckCustomVo.getChangeCellMap().values().iterator().next();

            // Builds a new map so that the shared static nodeMap is never rewritten.
            nodeTreeMap = new HashMap<>(16);

            for (Map.Entry<String, List<String>> entry : nodeMap.entrySet()) {
                String k = entry.getKey();
                List<String> v = entry.getValue();
                String[] split = k.split("#");
                StringBuilder key = new StringBuilder(split[0]).append("_").append(split[1]).append("#").append(split[0]).append("_").append(split[2]);

                List<String> stringList = v.stream().map(t -> {
                    String[] splitValues = t.split("#");
                    // Children reuse the parent's first segment as their second prefix, so
                    // "tccit_qysds_tab#A107011#tabname" becomes
                    // "tccit_qysds_tab_A107011#tccit_qysds_tab_tabname".
                    StringBuilder cellKey = new StringBuilder(splitValues[0]).append("_").append(splitValues[1]).append("#").append(split[0]).append("_").append(splitValues[2]);
                    return cellKey.toString();
                }).collect(Collectors.toList());

                nodeTreeMap.put(key.toString(), stringList);
            }
        }


        // 子节点的值
        Map<String,String> currentData = declareChangeDataCheckCustomVo.getCurrentMap();
        // 数据更新
        for (Map.Entry<String,List<String>> entry : nodeTreeMap.entrySet()) {
            String parent = entry.getKey();
            List<String> children = entry.getValue();
            // 有父级且是否
            if (parent.equals(changeCellKey) && CHECK_BOX_NO.equals(changeCellValue)) {
                // Only children currently at "1" are set to "0". Children that are absent or
                // already "0" are left alone.
                children.forEach(e -> {
                    // 子集是是 ，则更新为否
                    if (CHECK_BOX_YES.equals(currentData.get(e))) {
                        currentData.put(e, CHECK_BOX_NO);
                    }
                });
            }
            // 子级且是
            if (children.contains(changeCellKey) && CHECK_BOX_YES.equals(changeCellValue)) {
                // 父级对应的是否选择了否，则更新父级
                if (CHECK_BOX_NO.equals(currentData.get(parent))) {
                    // The parent is raised to "1" only when it is explicitly "0". An absent parent
                    // stays absent.
                    currentData.put(parent, CHECK_BOX_YES);
                }
            }
        }

        return currentData;
    }
}
