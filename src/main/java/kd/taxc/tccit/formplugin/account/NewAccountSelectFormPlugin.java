/*
 * Builds a one-level tree of tax declaration sections and opens the page for the chosen section
 * inside the "data_flex" container. After new data is created, the tree is filled from the
 * declaration type, levy type, period end and org passed in the custom parameters, with some nodes
 * added only when matching rules or org group sharing exist. The first node is then focused and
 * its page opened. Each later click maps the node name to a YjAccountSelectEnum and shows its list
 * tab, recording the new page id in this page's cache and in the parent's cache.
 */
package kd.taxc.tccit.formplugin.account;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.tccit.common.DeclareCompanyTypeUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tccit.business.draft.AddDeductionService;
import kd.taxc.tccit.business.draft.DeadlineService;
import kd.taxc.tccit.business.org.OrgGroupService;
import kd.taxc.tccit.business.rule.RuleService;
import kd.taxc.tccit.common.enums.AddDeductionScene;
import kd.taxc.tccit.common.enums.RuleTypeEnum;
import kd.taxc.tccit.common.enums.YjAccountSelectEnum;

/**
 * @Des 会计利润+纳税调整
 */
public class NewAccountSelectFormPlugin extends AbstractFormPlugin implements TreeNodeClickListener {
    /**
     * Key of the tree control, used both to register the click listener and to ignore clicks from
     * other controls.
     */
    private static final String TREEVIEW = "treeviewap";
    /**
     * Custom parameter key for the declaration type; when it is absent, getDeclaretype derives the
     * type from the page cache.
     */
    public static final String DECLARETYPE = "declaretype";

    @Override
    public void initialize() {
        super.initialize();
        // 申报主页打开申报界面，申报比对不能编辑
        String parentformid = this.getView().getFormShowParameter().getParentFormId();
        if ("tccit_declare_show".equals(parentformid)) {
            this.getView().setEnable(Boolean.FALSE, "data_flex");
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        TreeView treeView = this.getView().getControl(TREEVIEW);
        // Without this registration treeNodeClick is never called, so only the first section would
        // ever open.
        treeView.addTreeNodeClickListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        TreeView treeView = this.getView().getControl(TREEVIEW);
        constructorData(treeView);
    }

    // 构造要展示的树目录
    private void constructorData(TreeView treeView) {
        // Each child is created with parent id "0", matching this root id, so every section node
        // hangs directly under the root.
        String rootId = "0";
        TreeNode rootNode = new TreeNode(null, rootId, rootId, true);
        rootNode.setIsOpened(true);
        // 获取父界面传递之参数
        FormShowParameter parentparameter = this.getView().getFormShowParameter();
        Map<String, Object> customParams = parentparameter.getCustomParams();

        // 纳税申报表类别
        String declaretype = String.valueOf(customParams.getOrDefault(DECLARETYPE, getDeclaretype()));

        ArrayList<YjAccountSelectEnum> nodelist = getYjAccountSelectEnums(declaretype, customParams);

        // 预缴征收方式
        String levytype = (String) customParams.getOrDefault("levytype", "czzs");
        // 查账征收保留所有节点，核定征收只保留部分节点
        if ("hdzs".equals(levytype)) {
            // removeIf keeps the remaining nodes in their sorted order, so the first survivor
            // becomes the node that is focused and opened.
            nodelist.removeIf(s -> !Lists.newArrayList(YjAccountSelectEnum.ASSETSDATA, YjAccountSelectEnum.TAXPAYDETAIL, YjAccountSelectEnum.ZERORATINGIN, YjAccountSelectEnum.NONTAX).contains(s));
        }
        // 所属期止
        String endDate = (String) customParams.get("skssqz");
        String orgid = (String) customParams.get("orgid");
        // A branch ("311") keeps its APPORTION node; the head-office types keep it only when this
        // org's own row in the org group has share set, and every other type loses it below.
        boolean skftShow = "311".equals(declaretype);
        boolean isZjg = "210".equals(declaretype) || "220".equals(declaretype) || "230".equals(declaretype);
        if (isZjg) {
            // The group rows are fetched for this org and period; only the row whose orgrow.orgid
            // equals this org decides sharing, and no such row means no APPORTION node.
            DynamicObjectCollection orgGroupObjects = OrgGroupService.getOrgGroupDynamicObjects(orgid, endDate, "qysds", "2");
            DynamicObject object = orgGroupObjects.stream().filter(e -> e.getString("orgrow.orgid").equals(orgid)).findFirst().orElse(null);
            boolean isShare = object != null && object.getBoolean("share");
            skftShow = isShare;
        }
        if (!skftShow) {
            nodelist.removeIf(s -> YjAccountSelectEnum.APPORTION == s);
        }
        // Returning here adds no root and opens no page, and it also guards the get(0) calls
        // below.
        if (nodelist.isEmpty()) {
            return;
        }
        for (YjAccountSelectEnum singlenode : nodelist
        ) {
            // Id and text are both the enum name, so the node id received on click is exactly what
            // matchNode passes to YjAccountSelectEnum.getEnum.
            TreeNode tn = new TreeNode("0", singlenode.getName(), singlenode.getName(), false);
            rootNode.addChild(tn);
        }
        treeView.addNode(rootNode);
        // matchNode is called directly so the first section's page is shown without waiting for a
        // click.
        treeView.focusNode(rootNode.getTreeNode(nodelist.get(0).getName(), 1));
        matchNode(nodelist.get(0).getName());
    }

    /**
     * Type "100" gets the single-org rule nodes, types "210", "220" and "230" get the nodes for
     * the org plus its direct child orgs, and "311" gets only APPORTION. Both rule cases add
     * ASSETSDATA and YJQYYH, and any other type starts empty. ADD_DEDUCTION is appended unless
     * AddDeductionService reports nodisplay_noclac. The final sort by getOrder makes insertion
     * order irrelevant to display.
     */
    private ArrayList<YjAccountSelectEnum> getYjAccountSelectEnums(String declaretype, Map<String, Object> customParams) {
        // 待添加的树节点list
        ArrayList<YjAccountSelectEnum> nodelist = new ArrayList<>(16);
        String endDate = (String) customParams.get("skssqz");
        Date skssqz = DateUtils.stringToDate2(endDate);
        String orgid = (String) customParams.get("orgid");
        String draftpurpose = (String) customParams.getOrDefault("draftpurpose", "nssb");
        // 是否按季度申报
        Boolean isAjsb = DeadlineService.getDeadline(orgid);

        if ("100".equals(declaretype)) {
            nodelist = this.excuteNodeAdd(Boolean.FALSE, skssqz);
            nodelist.add(YjAccountSelectEnum.ASSETSDATA);
            nodelist.add(YjAccountSelectEnum.YJQYYH);
        } else if ("210".equals(declaretype) || "220".equals(declaretype) || "230".equals(declaretype)) {
            // 预缴纳税调整
            nodelist = this.excuteNodeAdd(Boolean.TRUE, skssqz);
            nodelist.add(YjAccountSelectEnum.ASSETSDATA);
            nodelist.add(YjAccountSelectEnum.YJQYYH);
        } else if ("311".equals(declaretype)) {
            nodelist.add(YjAccountSelectEnum.APPORTION);
        }
        if (AddDeductionScene.nodisplay_noclac != AddDeductionService.isSuitEndDate(draftpurpose, isAjsb, DateUtils.stringToDate(endDate))) {
            nodelist.add(YjAccountSelectEnum.ADD_DEDUCTION);
        }
        nodelist.sort(Comparator.comparing(YjAccountSelectEnum::getOrder));
        return nodelist;
    }

    /**
     * 添加节点
     *
     * @param issummary 是否汇总节点
     * @param skssqz    所属期止 用于判断是否新版草稿页面
     */
    private ArrayList<YjAccountSelectEnum> excuteNodeAdd(Boolean issummary, Date skssqz) {

        // orgid must be present and numeric here, since toString on a missing value or parseLong
        // on non-numeric text throws.
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        Long orgid = Long.parseLong(customParams.get("orgid").toString());
        ArrayList<Long> allorg = new ArrayList<>();
        allorg.add(orgid);
        // Only one level of children is added: rows of tctb_org_group_latest whose orgrow.parentid
        // equals this org.
        if (issummary) {
            // 汇总纳税时加入下级组织
            QFilter q1 = new QFilter("orgrow.parentid", "=", orgid);
            DynamicObjectCollection orglist = QueryServiceHelper.query("tctb_org_group_latest", "orgrow.orgid as orgid", new QFilter[]{q1});
            for (DynamicObject org : orglist
            ) {
                allorg.add(org.getLong("orgid"));
            }
        }

        // 是否存在房地产项目规则
        boolean ishouseexists = RuleService.getSharingAndOrgRules(allorg, RuleTypeEnum.YJ_OTHER).size() > 0;

        // 收入类规则
        List<DynamicObject> yhxmAllRules = RuleService.getSharingAndOrgRules(allorg, RuleTypeEnum.INCOME);

        // 是否存在免税收入
        boolean isnotaxexists = false;
        // 是否存在减计收入
        boolean istreducedexists = false;
        // 是否存在高新技术转化成果的
        boolean istechtransexists = false;
        // 是否存在增值优惠-其他
        boolean isincredexists = false;
        // 存在则需要分别判断是存在高新技术转化成果的还是存在正常的增值优惠-其他
        if (yhxmAllRules.size() > 0) {
            // Each rule sets exactly one flag from its item number: a prefix MSSR gives NONTAX, a
            // prefix JJSR gives TREDUCED, exactly SD041 or SD042 gives TECH_TRANS, and anything
            // else gives INCRED. For example, rules "MSSR01" and "SD050" set isnotaxexists and
            // isincredexists, and later rules never clear a flag.
            for (DynamicObject rule : yhxmAllRules) {
                String rulenumber = (String) rule.getDynamicObject("itemchoicename").get("number");
                if (rulenumber.startsWith("MSSR")) {
                    isnotaxexists = true;
                } else if (rulenumber.startsWith("JJSR")) {
                    istreducedexists = true;
                } else if (rulenumber.equals("SD041") || rulenumber.equals("SD042")) {
                    istechtransexists = true;
                } else {
                    isincredexists = true;
                }
            }
        }


        // 是否存在固定资产，无形资产加速折旧
        boolean isassertexists = RuleService.getSharingAndOrgRules(allorg, RuleTypeEnum.DEPRECIATE).size() > 0;

        ArrayList<YjAccountSelectEnum> nodelist = new ArrayList<>();
        // 预缴征收方式
        String levytype = (String) customParams.getOrDefault("levytype", "czzs");
        // 所属期止不早于2025-09-30 判断为新版草稿页面
        boolean isNewDraftDate = !skssqz.before(DateUtils.stringToDate("2025-09-30"));
        //会计利润或预缴纳税调整（查账征收）， 新版草稿是会计利润， 否则是预填明细
        nodelist.add(isNewDraftDate && "czzs".equals(levytype) ? YjAccountSelectEnum.ACCOUNTPROFIT : YjAccountSelectEnum.TAXPAYDETAIL);
        // 如果是新版草稿日期，添加以下节点
        if (isNewDraftDate) {
            nodelist.add(YjAccountSelectEnum.FBSX);
            nodelist.add(YjAccountSelectEnum.DEDUCT_INCOME);
        }

        if (ishouseexists) {
            nodelist.add(YjAccountSelectEnum.HOUSEPROJECT);
        }
        // ZERORATINGIN and RECOUP_DEFICIT are added whatever rules exist.
        nodelist.add(YjAccountSelectEnum.ZERORATINGIN);
        if (isnotaxexists) {
            nodelist.add(YjAccountSelectEnum.NONTAX);
        }
        if (istreducedexists) {
            nodelist.add(YjAccountSelectEnum.TREDUCED);
        }
        if (isincredexists) {
            nodelist.add(YjAccountSelectEnum.INCRED);
        }
        if (istechtransexists) {
            nodelist.add(YjAccountSelectEnum.TECH_TRANS);
        }
        if (issummary) {
            // Summary mode always proposes APPORTION; constructorData removes it again unless this
            // org's group row has share set.
            nodelist.add(YjAccountSelectEnum.APPORTION);
        }
        if (isassertexists) {
            nodelist.add(YjAccountSelectEnum.ASSERT_ACCE_DEPRE);
        }
        nodelist.add(YjAccountSelectEnum.RECOUP_DEFICIT);
        return nodelist;
    }


    /**
     * The page id is read from the new parameter before showForm, then stored under "loadtb-" plus
     * the node name in this page's cache and as "declarepageid" in the parent's cache. Each call
     * overwrites both keys, so the parent keeps only the most recently opened section page.
     */
    private void showFormInnerTabPage(String pageName, String nodename) {
        String flag = "loadtb-" + nodename;
        FormShowParameter parameter = new FormShowParameter();
        String pageId = parameter.getPageId();
        parameter.setFormId(pageName);
        parameter.getOpenStyle().setShowType(ShowType.InContainer);
        parameter.getOpenStyle().setTargetKey("data_flex");
        // 传递自定义参数
        parameter.setCustomParams(this.getView().getFormShowParameter().getCustomParams());
        // 在父界面打开子界面
        this.getView().showForm(parameter);
        getPageCache().put(flag, pageId);
        // 将pageId记录到父界面缓存
        if (this.getView().getParentView() != null) {
            IPageCache parCache = this.getView().getParentView().getService(IPageCache.class);
            if (parCache != null) {
                parCache.put("declarepageid", pageId);
            }
        }
    }

    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        Control source = (Control) evt.getSource();

        // Clicks raised by any other control are ignored.
        if (StringUtils.equals(source.getKey(), TREEVIEW)) {
            String nodeId = (String) evt.getNodeId();
            this.matchNode(nodeId);
        }
    }

    /**
     * The period end here comes from the parent model's "skssqz" property, or "enddate" if only
     * that exists, not from the custom parameters. With no parent view or neither property, the
     * date is null and the date check is false.
     */
    private void matchNode(String selectNodename) {
        Date skssqz = null;
        if (this.getView() != null && this.getView().getParentView() != null) {
            DynamicObject dataEntity = this.getView().getParentView().getModel().getDataEntity();
            if (dataEntity.containsProperty("skssqz")) {
                skssqz = (Date) this.getView().getParentView().getModel().getValue("skssqz");
            } else if (dataEntity.containsProperty("enddate")) {
                skssqz = (Date) this.getView().getParentView().getModel().getValue("enddate");
            }
        }
        // 所属期止不早于2025-09-30 判断为新版草稿页面
        boolean isNewDraftDate = skssqz != null && !skssqz.before(DateUtils.stringToDate("2025-09-30"));

        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        String levytype = (String) customParams.getOrDefault("levytype", "czzs");

        YjAccountSelectEnum yjAccountSelectEnum = YjAccountSelectEnum.getEnum(selectNodename);
        // The result is set to ACCOUNTPROFIT only when the clicked name is ACCOUNTPROFIT's name,
        // the period end is on or after the cutoff, and the levy type is czzs; otherwise getEnum's
        // result is kept.
        if (YjAccountSelectEnum.ACCOUNTPROFIT.getName().equals(selectNodename) && isNewDraftDate && "czzs".equals(levytype)) {
            yjAccountSelectEnum = YjAccountSelectEnum.ACCOUNTPROFIT;
        }
        this.showFormInnerTabPage(yjAccountSelectEnum.getListTab(), selectNodename);
    }

    /**
     * Reads orgid and skssqz from this page's cache rather than the custom parameters and asks
     * DeclareCompanyTypeUtils for the matching declaration type.
     */
    private String getDeclaretype() {
        String orgId = getPageCache().get("orgid");
        String enddate = getPageCache().get("skssqz");
        String declaretype = DeclareCompanyTypeUtils.getDeclareCompanyType(orgId, enddate);
        return declaretype;
    }
}
