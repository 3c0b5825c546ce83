/*
 * Base list plugin for a tax-rule list whose left tree shows rule groups under a root id that the
 * subclass supplies; the right bill list is filtered, given columns and acted on according to the
 * selected node. Toolbar operations are checked in beforeDoOperation and, if not cancelled,
 * carried out in afterDoOperation, which opens a rule form, a share-plan picker or a preset-rule
 * list. Picker results return through closedCallBack, keyed by the action id given to
 * CloseCallBack. There, chosen share plans get the selected rules appended, or preset rules are
 * downloaded through a remote service. Subclasses supply the share-plan form id and the tree root
 * id, and may override the parent root ids.
 */
package kd.taxc.tccit.formplugin.rule;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.filter.ControlFilter;
import kd.bos.entity.tree.TreeNode;
import kd.bos.extplugin.PluginProxy;
import kd.bos.filter.FilterColumn;
import kd.bos.form.CloseCallBack;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractTreeListPlugin;
import kd.bos.mvc.list.ListView;
import kd.bos.mvc.list.TreeListModel;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.sdk.taxc.tccit.extpoint.IYearCustomRuleExtService;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.tctb.common.util.OrgUtils;
import kd.taxc.bdtaxr.common.tctb.common.util.PermissionUtils;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.bdtaxr.common.utils.ServiceInvokeUtils;
import kd.taxc.tccit.business.org.OrgGroupService;
import kd.taxc.tccit.business.rule.RuleService;
import kd.taxc.tccit.common.enums.RuleTypeNodeEnum;
import kd.taxc.tccit.common.enums.ShareRuleTypeEnum;

/**
 * Implements TreeNodeClickListener so that registerListener can attach this plugin to the tree.
 * Subclasses must implement sharePlanFormId and getParentTreeId.
 */
public abstract class AbstractRuleCollectTreeListPlugin extends AbstractTreeListPlugin implements TreeNodeClickListener {
    /**
     * Operation keys compared against FormOperate keys. PRIVATE_STR and publicStr are also stored
     * as the ruletype custom param and compared with the ruletype column of queried rules.
     */
    protected static final String PRIVATE_STR = "private";
    protected static final String publicStr = "public";
    protected static final String copy = "copy";
    protected static final String allocationSharePlan = "allocationshareplan";
    /**
     * Entity id of the rule configuration records. It is used by the operation checks, the
     * share-plan lookup and getSelectBill.
     */
    protected static final String TCCIT_ALL_RULE_CONFIG = "tccit_all_rule_config";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // 监听工具栏按钮点击和树节点单击事件
        this.addItemClickListeners("toolbarap");
        TreeView tree = this.getView().getControl("treeview");
        tree.addTreeNodeClickListener(this);
    }

    @Override
    public void initTreeToolbar(EventObject e) {
        super.initTreeToolbar(e);
        // 隐藏树形右侧编辑按钮工具栏
        this.getView().setVisible(Boolean.FALSE, "flexpanel_treebtn");
    }

    /**
     * Before the base refresh, the tree query is restricted to nodes whose parent is the subclass
     * root id and ordered by id, and the root is relabelled as the all node. The filter must be
     * added before super.refreshNode so that it applies to the nodes being loaded.
     */
    @Override
    public void refreshNode(RefreshNodeEvent e) {
        // 获取树根节点id
        Long parent = this.getParentTreeId();
        // 树根节点条件
        this.getTreeModel().getTreeFilter().add(new QFilter("parent", QCP.equals, parent));
        ((TreeListModel) this.getTreeModel()).getQueryParas().put("order", "id asc");
        TreeNode root = getTreeModel().getRoot();
        root.setText(ResManager.loadKDString("全部","AbstractRuleCollectTreeListPlugin_0","taxc-tccit",new Object[0]));
        super.refreshNode(e);
    }

    /**
     * 列表新建事件
     */

    public void afterCreateNewData(EventObject e) {
    }

    /**
     * When the list was opened with an orgid custom param, every common filter column on a field
     * whose name begins with org. gets that org as its only default value. Without the param, the
     * filters keep their own defaults.
     */
    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        // 按传入的组织设置创建组织过滤默认值
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        if(null == customParams.get("orgid")){
            return;
        }
        List<FilterColumn> commonFilters = args.getCommonFilterColumns();
        for (FilterColumn filterColumn : commonFilters) {
            String fieldName = filterColumn.getFieldName();
            if (fieldName.startsWith("org.")) {
                filterColumn.setDefaultValues(Collections.singletonList(customParams.get("orgid")));
            }
        }
    }

    /**
     * For any filter field whose name contains org, the F7 selector filtering is delegated to
     * OrgUtils.
     */
    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);
        if (args.getFieldName().contains("org")) {
            OrgUtils.listFilterByIsTaxpayerAndEnableAndAudit(args);
        }
    }

    /**
     * A filter is added only when the current node is the root. Then the list shows every rule
     * whose group's parent is the subclass root id, that is, rules of all groups in this tree.
     * When a child group is selected, no filter is added here.
     */
    public void setFilter(SetFilterEvent e) {
        String currentNodeId = (String) this.getTreeModel().getCurrentNodeId();
        TreeNode root = this.getTreeModel().getRoot();
        // Looks up the current node id beneath the root with a search depth of 100.
        TreeNode currentNode = root.getTreeNode(currentNodeId, 100);
        // 如果树形控件选择的是全部时，则把所有数据呈现出来
        if (!root.getId().equals(currentNode.getId())) {
            return;
        }
        // 取得树根节点
        Long parent = this.getParentTreeId();
        QFilter qFilter = new QFilter("group.parent", QCP.equals, parent);
        e.getQFilters().add(qFilter);
    }

    /**
     * The spap column is kept only when the current node maps to RuleTypeNodeEnum.SAMESOLD. For
     * any other node, including the root, the column is removed before the list columns are set
     * back.
     */
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        TreeNode currentNode = getTreeModel().getRoot().getTreeNode(String.valueOf(getTreeModel().getCurrentNodeId()));
        RuleTypeNodeEnum ruleTypeNodeEnum = RuleTypeNodeEnum.getStrategyByGroupId(currentNode.getId());
        List<IListColumn> listColumns = args.getListColumns();
        if (ruleTypeNodeEnum != RuleTypeNodeEnum.SAMESOLD) {
            listColumns.removeIf(column -> column.getListFieldKey().equals("spap"));
        }

        args.setListColumns(listColumns);

    }

    /**
     * Validates the selection for the share-plan, new-rule and copy operations. Each failed check
     * shows a notification, cancels the operation and returns immediately, so only the first
     * failure is reported.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        String operationKey = ((FormOperate) args.getSource()).getOperateKey();
        // 分配共享方案
        if (allocationSharePlan.equals(operationKey)) {
            Object[] primaryKeyValues = this.getSelectedRows().getPrimaryKeyValues();
            // Reads org, ruletype and enable of every selected rule in one query. The checks below
            // run in this order: disabled rules, then mixed orgs, then private rules.
            DynamicObjectCollection ruleCollection = QueryServiceHelper.query(TCCIT_ALL_RULE_CONFIG, "org,ruletype,enable", new QFilter[]{
                    new QFilter("id", QCP.in, primaryKeyValues)});
            // Any selected rule whose enable value is the string 0 blocks the operation.
            boolean hasDisable = ruleCollection.stream().anyMatch(s ->"0".equals(s.getString("enable")));
            if (hasDisable) {
                this.getView().showErrorNotification(ResManager.loadKDString("规则为禁用状态，请先启用再指定共享方案。", "AbstractRuleCollectTreeListPlugin_1", "taxc-tccit", new Object[0]));
                args.setCancel(true);
                return;
            }
            // Counts the distinct org ids; for example, rules from orgs 10, 10 and 11 give 2,
            // which cancels. afterDoOperation relies on this check, because it filters share plans
            // by the first rule's org only.
            long orgCount = ruleCollection.stream().map(s -> s.getLong("org")).distinct().count();
            if (orgCount > 1) {
                this.getView().showErrorNotification(ResManager.loadKDString("请选择同一创建组织的“可分配规则”进行操作。","AbstractRuleCollectTreeListPlugin_2","taxc-tccit",new Object[0]));
                args.setCancel(true);
                return;
            }
            // 自用规则不能指定共享方案
            boolean hasPrivateRule = ruleCollection.stream().anyMatch(s ->PRIVATE_STR.equals(s.getString("ruletype")));
            if (hasPrivateRule) {
                this.getView().showErrorNotification(ResManager.loadKDString("自用规则不能指定共享方案，请重新选择。","AbstractRuleCollectTreeListPlugin_3","taxc-tccit",new Object[0]));
                args.setCancel(true);
                return;
            }

        }
        // 新建自用或公有规则
        if (PRIVATE_STR.equals(operationKey) || publicStr.equals(operationKey)) {
            // Creating a rule needs a child group node, because the node id selects the
            // RuleTypeNodeEnum, and with it the form that afterDoOperation opens.
            String currentNodeId = (String) this.getTreeModel().getCurrentNodeId();
            TreeNode root = this.getTreeModel().getRoot();
            TreeNode currentNode = root.getTreeNode(currentNodeId, 100);
            // 如果未选择分组就新建规则
            if (root.getId().equals(currentNode.getId())) {
                this.getView().showErrorNotification(ResManager.loadKDString("请先选择规则分组子节点。","AbstractRuleCollectTreeListPlugin_4","taxc-tccit",new Object[0]));
                args.setCancel(true);
                return;
            }
            // 判断是否存在自定义的规则项，若不存在则不能新建规则
            RuleTypeNodeEnum nodeEnum = RuleTypeNodeEnum.getStrategyByGroupId(currentNodeId);
            // Asks the year custom rule extension, when one is registered, for the F7 number of
            // the node's type. The first returned entry is used; itemType is null when there is no
            // extension or the result is empty.
            PluginProxy<IYearCustomRuleExtService> extServices = RuleService.getYearCoustomRuleExtServices();
            List<String> extResult = extServices != null ? extServices.callReplaceIfPresent(s ->s.getYearCustomRuleF7Number(nodeEnum.getType())) : null;
            String itemType = extResult != null && !extResult.isEmpty() ? extResult.get(0) : null;
            // 自定义规则分组需存在基础资料类型的规则项
            if (RuleTypeNodeEnum.HJ_CUSTOM_RULE == nodeEnum && (itemType == null ||!RuleService.isF7(itemType))) {
                this.getView().showErrorNotification(ResManager.loadKDString("不存在自定义的规则项，请先绑定基础资料。","AbstractRuleCollectTreeListPlugin_13","taxc-tccit",new Object[0]));
                args.setCancel(true);
                return;
            }

        }
        // 复制
        if (copy.equals(operationKey)) {
            // Copy works on exactly one selected row; zero rows or several rows cancel the
            // operation with a tip.
            Object[] primaryKeyValues = this.getSelectedRows().getPrimaryKeyValues();
            if (primaryKeyValues.length != 1) {
                this.getView().showTipNotification(ResManager.loadKDString("不支持批量复制，请重新选择数据。","AbstractRuleCollectTreeListPlugin_5","taxc-tccit",new Object[0]));
                args.setCancel(true);
                return;
            }
        }
    }

    /**
     * Carries out the operations checked in beforeDoOperation, reading the selection again. The
     * first three branches are exclusive, while downloadrule and batchdownloadrule are tested
     * separately.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs evt) {
        super.afterDoOperation(evt);
        String operationKey = evt.getOperateKey();
        Object[] primaryKeyValues = this.getSelectedRows().getPrimaryKeyValues();
        // 分配共享方案
        if (allocationSharePlan.equals(operationKey)) {

            // Opens the list from sharePlanFormId as a lookup and passes the selected rule ids.
            // The choice returns to closedCallBack under the allocationSharePlan action id.
            ListShowParameter listShowParameter = ShowFormHelper.createShowListForm(sharePlanFormId(), true);
            listShowParameter.setCustomParam("ruleidarray", Arrays.asList(primaryKeyValues));

            String billFormId = ((ListView) getView()).getBillFormId();
            DynamicObjectCollection ruleCollection = QueryServiceHelper.query(TCCIT_ALL_RULE_CONFIG, "org,ruletype", new QFilter[]{
                    new QFilter("id", QCP.in, primaryKeyValues)});
            // Only the first rule's org is used for the createorg filter. This suffices because
            // beforeDoOperation rejected selections that span several orgs.
            QFilter createOrgFilter = new QFilter("createorg", QCP.equals, ruleCollection.get(0).getLong("org"));
            // The code rule type comes from this list's bill form id. For example,
            // tccit_yj_rule_group gives the YJ code, and an unknown form id gives an empty string.
            QFilter coderuletypeFilter = new QFilter("coderuletype", QCP.equals, getCodeRuleType(billFormId));
            listShowParameter.getListFilterParameter().setFilter(createOrgFilter);
            listShowParameter.getListFilterParameter().setFilter(coderuletypeFilter);
            listShowParameter.setCloseCallBack(new CloseCallBack(this, allocationSharePlan));
            getView().showForm(listShowParameter);

        }
        // 新建自用或公有规则
        else if(PRIVATE_STR.equals(operationKey) ||publicStr.equals(operationKey)) {
            // Opens the form of the selected group's type in a new tab in add-new mode. The
            // operation key, private or public, becomes the ruletype param, and orgid comes from
            // getCreateOrgId, which can be 0.
            BaseShowParameter baseShowParameter = new BaseShowParameter();
            String currentNodeId = (String) this.getTreeModel().getCurrentNodeId();
            RuleTypeNodeEnum nodeEnum = RuleTypeNodeEnum.getStrategyByGroupId(currentNodeId);
            String formId = nodeEnum.getFormId();
            baseShowParameter.setFormId(formId);
            baseShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            baseShowParameter.setStatus(OperationStatus.ADDNEW);
            Map<String, Object> customParams = baseShowParameter.getShowParameter().getCustomParams();
            customParams.put("ruletype", operationKey);
            customParams.put("orgid", String.valueOf(getCreateOrgId()));
            customParams.put("type", nodeEnum.getType());
            // 新建时的分组id
            baseShowParameter.setCustomParam("groupId", currentNodeId);
            getView().showForm(baseShowParameter);
        }
        // 复制
        else if(copy.equals(operationKey)) {
            // Opens the source rule's form in add-new mode with its pk and copy flags. The form id
            // follows the rule's own group, not the selected tree node.
            BaseShowParameter baseShowParameter = new BaseShowParameter();
            DynamicObject ruleObject = getSelectBill(Long.parseLong(primaryKeyValues[0].toString()));
            String ruletype = ruleObject.getString("ruletype");
            String formId = RuleTypeNodeEnum.getStrategyByGroupId(ruleObject.getDynamicObject("group").getString("id")).getFormId();
            // 设置组织
            String orgid = ruleObject.getDynamicObject("org").getString("id");
            // The source org is passed as orgid only while it is still a tax main entity;
            // otherwise the form gets no orgid.
            if (TaxcMainDataServiceHelper.isTaxcMainByOrgId(Long.parseLong(orgid)).getData()) {
                baseShowParameter.getShowParameter().getCustomParams().put("orgid", orgid);
            }
            baseShowParameter.setFormId(formId);
            baseShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            baseShowParameter.setStatus(OperationStatus.ADDNEW);
            baseShowParameter.getShowParameter().getCustomParams().put("iscopy",Boolean.TRUE);
            baseShowParameter.getShowParameter().getCustomParams().put("isCopyRelateEntity",Boolean.FALSE);
            baseShowParameter.getShowParameter().getCustomParams().put("CopyEmptyRow",Boolean.FALSE);
            baseShowParameter.getShowParameter().getCustomParams().put("ruletype", ruletype);
            baseShowParameter.setPkId(primaryKeyValues[0]);
            getView().showForm(baseShowParameter);
        }
        // Preset-rule download needs the list filter to hold exactly one non-blank create org and
        // exactly one non-blank rule type. A missing filter container returns silently, and a
        // wrong count shows a tip.
        if ("downloadrule".equals(operationKey)) {
            if (getControlFilters() == null || getControlFilters().getFilters() == null) {
                return;
            }
            List<Object> orgList = getControlFilters().getFilters().get("org.id") == null? new ArrayList<>(0) : ((ControlFilter) getControlFilters().getFilters().get("org.id")).getValue();
            List<Object> ruletypeList = getControlFilters().getFilters().get("ruletype") == null? new ArrayList<>(0) : ((ControlFilter) getControlFilters().getFilters().get("ruletype")).getValue();
            if (CollectionUtils.isEmpty(orgList)||orgList.size() != 1||StringUtil.isBlank(String.valueOf(orgList.get(0)))) {
                this.getView().showTipNotification(ResManager.loadKDString("过滤条件中请选中单个“创建组织”。","AbstractRuleCollectTreeListPlugin_9","taxc-tccit",new Object[0]));
                return;
            }
            if (CollectionUtils.isEmpty(ruletypeList)||ruletypeList.size() != 1||StringUtil.isBlank(String.valueOf(ruletypeList.get(0)))) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择过滤条件中的“规则类型”。","AbstractRuleCollectTreeListPlugin_10","taxc-tccit",new Object[0]));
                return;
            }
            String org = String.valueOf(orgList.get(0)) ;
            // The org must resolve to tax main data, meaning a successful query with non-null
            // data, before the preset list opens.
            TaxResult<DynamicObject> result = TaxcMainDataServiceHelper.queryTaxcMainByOrgId(Long.valueOf(org));
            // 只校验是否是纳税主体
            boolean  valiableOrg =result.isSuccess() && result.getData() != null;
            if (!valiableOrg) {
                this.getView().showTipNotification(ResManager.loadKDString("当前税务组织的纳税主体信息未审核或使用状态为不可用，无法执行当前操作。","AbstractRuleCollectTreeListPlugin_11","taxc-tccit",new Object[0]));
                return;
            }
            String ruleType = String.valueOf(ruletypeList.get(0)) ;

            // Opens the tpo_rule list as a lookup with the org, the rule type and the subclass
            // parent root ids. The chosen rows return to closedCallBack under the downloadrule
            // action id.
            ListShowParameter listShowParameter = ShowFormHelper.createShowListForm("tpo_rule", true);
            listShowParameter.setCustomParam("org", org);
            listShowParameter.setCustomParam("ruleType", ruleType);
            // 父级根节点
            listShowParameter.setCustomParam("parent", getParentRootIds());
            listShowParameter.setCloseCallBack(new CloseCallBack(this, operationKey));
            getView().showForm(listShowParameter);


        }
        if ("batchdownloadrule".equals(operationKey)) {
            // Batch download is allowed only when the current login org is among the orgs on which
            // the user holds the given permission item for tpo_rule.
            List<Long> allPermOrgs = OrgGroupService.getAllPermOrgs("tpo", "tpo_rule", "47150e89000000ac");
            RequestContext context = RequestContext.get();
            Long orgId = context.getOrgId();
            if (!allPermOrgs.contains(orgId)) {
                this.getView().showErrorNotification(ResManager.loadKDString("当前用户无预置规则的“查看”权限，请联系管理员。","AbstractRuleCollectTreeListPlugin_12","taxc-tccit",new Object[0]));
                return;
            }
            // Unlike downloadrule, this opens tpo_rule in a new tab without filters and without a
            // close callback, so closedCallBack never sees its result.
            ListShowParameter showParameter = new ListShowParameter();
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            showParameter.setShowFilter(false);
            showParameter.setShowQuickFilter(false);
            showParameter.setBillFormId("tpo_rule");
            showParameter.setCustomParam("operateSource", "downloadFromBusiness");
            showParameter.setCustomParam("operateType", operationKey);
            showParameter.setCustomParam("org", orgId);
            // 父级根节点
            showParameter.setCustomParam("parent", getParentRootIds());
            this.getView().showForm(showParameter);
        }

    }

    /**
     * Returns no parent root ids by default; subclasses can override this to pass their roots to
     * the preset-rule lists.
     */
    protected List<Long> getParentRootIds() {
        return new ArrayList<>(0);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
    }

    /**
     * Handles the results of the two lookups opened in afterDoOperation, told apart by action id.
     * A null result, for example from a closed picker, is ignored.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        // 分配共享方案
        if (allocationSharePlan.equals(closedCallBackEvent.getActionId())) {
            Object returnData = closedCallBackEvent.getReturnData();
            if (null == returnData) {
                return;
            }

            // 选中的记录
            BillList list = (BillList) this.getControl("billlistap");
            Object[] ruleIds = list.getSelectedRows().getPrimaryKeyValues();
            List<Long> collectRuleIds = Arrays.stream(ruleIds).map(s -> Long.parseLong(s.toString())).collect(Collectors.toList());
            List<ListSelectedRow> sharePlanSelectedRow = (List<ListSelectedRow>) closedCallBackEvent.getReturnData();
            List<Object> sharePlanidList = sharePlanSelectedRow.stream().map(s -> s.getPrimaryKeyValue()).collect(Collectors.toList());
            // 加载选中的共享方案
            DynamicObject[] sharePlanArray = BusinessDataServiceHelper.load(sharePlanidList.toArray(), EntityMetadataCache.getDataEntityType(this.sharePlanFormId()));
            StringBuilder errorMeg = new StringBuilder();
            // The first pass records a message for each selected rule already present in a chosen
            // plan's ruleentity, and drops that id from collectRuleIds, so the rule is added to no
            // plan. For example, with rules 1 and 2 selected and plan A already holding rule 2,
            // the message names rule 2 and plan A, and only rule 1 is added to every chosen plan.
            for (DynamicObject dynamicObject : sharePlanArray) {
                DynamicObjectCollection ruleentity = dynamicObject.getDynamicObjectCollection("ruleentity");

                for (DynamicObject rule : ruleentity) {
                    long existsRuleId = rule.getDynamicObject("rule").getLong("id");
                    // 共享方案中已存在相同规则，不允许重复配置
                    if (collectRuleIds.contains(existsRuleId)) {
                        errorMeg.append(String.format(ResManager.loadKDString("操作失败，共享方案中已存在相同规则，不允许重复配置。（规则名称：%1$s，方案名称：%2$s）",
                                "AbstractRuleCollectTreeListPlugin_6","taxc-tccit",new Object[0]),rule.getDynamicObject("rule").getString("name"), dynamicObject.getString("name")));
                        collectRuleIds.removeIf(s ->s == existsRuleId);
                    }
                }
            }
            // Conflicts are reported, but the save below still runs for the remaining rules.
            if (StringUtil.isNotEmpty(errorMeg)) {
                this.getView().showMessage(ResManager.loadKDString("指定共享方案失败","AbstractRuleCollectTreeListPlugin_7","taxc-tccit",new Object[0]), errorMeg.toString(), MessageTypes.Default);
            }

            // 把集合中的ruleId 插入到共享方案的规则明细中
            for (DynamicObject sharePlan : sharePlanArray) {
                DynamicObjectCollection ruleentity = sharePlan.getDynamicObjectCollection("ruleentity");

                for (Long ruleId : collectRuleIds) {
                    DynamicObject entryObject = ruleentity.addNew();
                    entryObject.set("rule", ruleId);
                    String groupId = Optional.ofNullable(getSelectBill(ruleId)).map(s ->s.getDynamicObject("group"))
                            .map(s ->s.getString("id")).orElseGet(() ->"");
                    RuleTypeNodeEnum ruleTypeNodeEnum = RuleTypeNodeEnum.getStrategyByGroupId(groupId);
                    entryObject.set("type", ruleTypeNodeEnum.getType());
                }
            }
            // All chosen plans are saved in one call, even when nothing was appended. The success
            // tip appears only when no conflict was reported.
            SaveServiceHelper.save(sharePlanArray);
            if (StringUtil.isBlank(errorMeg)) {
                this.getView().showSuccessNotification(ResManager.loadKDString("分配成功。","AbstractRuleCollectTreeListPlugin_8","taxc-tccit",new Object[0]));
            }
        }
        // 下载预置规则
        if ("downloadrule".equals(closedCallBackEvent.getActionId())) {
            if (getControlFilters() == null || getControlFilters().getFilters() == null) {
                return;
            }
            // 创建组织
            List<Object> orgList = getControlFilters().getFilters().get("org.id") == null? new ArrayList<>(0) : ((ControlFilter) getControlFilters().getFilters().get("org.id")).getValue();
            // 规则类型
            List<Object> ruletypeList = getControlFilters().getFilters().get("ruletype") == null? new ArrayList<>(0) : ((ControlFilter) getControlFilters().getFilters().get("ruletype")).getValue();
            // 列表返回数据
            Object returnData = closedCallBackEvent.getReturnData();
            if (kd.bos.orm.util.CollectionUtils.isEmpty(orgList) || kd.bos.orm.util.CollectionUtils.isEmpty(ruletypeList) || null == returnData) {
                return;
            }
            Long org = Long.parseLong(String.valueOf(orgList.get(0))) ;
            String ruleType = String.valueOf(ruletypeList.get(0)) ;
            List<ListSelectedRow> sharePlanSelectedRow = (List<ListSelectedRow>) returnData;
            // The primary keys of the chosen preset rules are cast to Long.
            List<Long> ruleList = sharePlanSelectedRow.stream().map(s -> (Long) s.getPrimaryKeyValue()).collect(Collectors.toList());

            // Calls downloadRule of PresetRuleService through ServiceInvokeUtils with the rule
            // ids, the org and the rule type, then shows the returned data text as a message. A
            // null result shows nothing.
            TaxResult<String> downloadResult = ServiceInvokeUtils.invokeTaxcTpoService(Map.class, "PresetRuleService", "downloadRule", new Object[]{ruleList,org,ruleType});
            if (downloadResult != null) {
                this.getView().showMessage(downloadResult.getData());
            }
        }
    }

    @Override
    public void treeNodeClick(TreeNodeEvent e) {
        super.treeNodeClick(e);
    }

    /**
     * Replaces the default hyperlink action. It loads the clicked rule, derives its form and type
     * from the rule's group, and opens it in edit mode in a new tab with the groupId and type
     * params.
     */
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        args.setCancel(true);
        BillList list = (BillList) this.getControl("billlistap");
        ListSelectedRow currentSelectedRowInfo = list.getCurrentSelectedRowInfo();
        Long pkid = (Long) currentSelectedRowInfo.getPrimaryKeyValue();
        DynamicObject ruleObject = getSelectBill(pkid);
        String groupId = ruleObject.getDynamicObject("group").getString("id");
        // 规则策略对象
        RuleTypeNodeEnum typeNodeEnum = RuleTypeNodeEnum.getStrategyByGroupId(groupId);
        String formId = RuleTypeNodeEnum.getStrategyByGroupId(groupId).getFormId();
        BillShowParameter showParameter = new BillShowParameter();
        showParameter.setFormId(formId);
        showParameter.setPkId(pkid);
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setStatus(OperationStatus.EDIT);
        showParameter.setCustomParam("groupId", groupId);
        showParameter.setCustomParam("type", typeNodeEnum.getType());
        getView().showForm(showParameter);
    }

    /**
     * Loads the full rule configuration record; callers read its group, org and ruletype from it.
     */
    private DynamicObject getSelectBill(Long pkid) {
        return BusinessDataServiceHelper.loadSingle(pkid, TCCIT_ALL_RULE_CONFIG);
    }

    // 选中单个主组织时取该组织，否则取当前登录组织
    // 该组织不是纳税主体时改取默认组织，默认组织也不是纳税主体则返回0
    public Long getCreateOrgId() {
        List<Long> selectedMainOrgIds = this.getSelectedMainOrgIds();
        Long orgId =selectedMainOrgIds.size() != 1 ? RequestContext.get().getOrgId() : selectedMainOrgIds.get(0);
        // For example, if org 5 is selected, is not a tax main entity and the default org is 7,
        // then 7 is returned when 7 is a tax main entity, and 0 otherwise. If 5 were itself the
        // default org, 0 would be returned without a second check.
        if (!TaxcMainDataServiceHelper.isTaxcMainByOrgId(orgId).getData()) {
            if (orgId.compareTo(PermissionUtils.getDefaultOrgId()) == 0) {
                return 0L;
            }
            if (!TaxcMainDataServiceHelper.isTaxcMainByOrgId(PermissionUtils.getDefaultOrgId()).getData()) {
                return 0L;
            }
            orgId = PermissionUtils.getDefaultOrgId();
        }
        return orgId;
    }

    /**
     * Form id of the share-plan entity, used both to open the picker and to load the chosen plans.
     */
    protected abstract String sharePlanFormId();

    /**
     * Root id of this tree. Its children are the group nodes, and when the root is selected the
     * list is filtered by group.parent against this id.
     */
    protected abstract Long getParentTreeId();

    /**
     * Maps the list's bill form id to the share rule type code used to filter share plans. Only
     * three form ids are mapped; any other id gives an empty string.
     */
    protected String getCodeRuleType(String billFormId) {
        if ("tccit_year_rule_group".equals(billFormId)) {
            return ShareRuleTypeEnum.HJ.getCodeRuleType();

        } else if ("tccit_yj_rule_group".equals(billFormId)) {
            return ShareRuleTypeEnum.YJ.getCodeRuleType();

        } else if ("tccit_book_rule_group".equals(billFormId)) {
            return ShareRuleTypeEnum.TZ.getCodeRuleType();

        }
        return "";
    }
}
