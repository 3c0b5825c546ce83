/*
 * Drives a page with a tree of enabled summary schemes on the left and an embedded list of
 * tccit_branch_share_bill records on the right. The tax period field gates the main actions:
 * changing it rebuilds the tree. Focusing a node goes through changeNode, which stores the node id
 * in the page cache and reopens the list with the chosen scheme ids and the period as custom
 * parameters. Toolbar clicks are checked for period and permission; some are handled here and the
 * rest are forwarded to the child list, whose page id is cached. Permission results cached at
 * creation decide whether a clicked scheme may be opened.
 */
package kd.taxc.tccit.formplugin.taxbook;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.taxc.bdtaxr.common.tctb.common.util.PermissionUtils;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.showpage.PageShowCommon;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.bdtaxr.common.util.tree.SearchUtil;
import kd.taxc.bdtaxr.common.util.tree.TreeUtils;
import kd.taxc.tccit.business.taxbook.BranchShareServiceHelper;
import kd.taxc.tccit.business.taxbook.BranchTaxbookBusinessService;

/**
 * @Description 数据分摊
 */
public class BranchSharePlugin extends AbstractFormPlugin implements TreeNodeClickListener {

    private static final Log LOGGER = LogFactory.getLog(BranchSharePlugin.class);
    /**
     * 搜索组件
     */
    private static final String KEY_SEARCH = "entitysearchap";
    /**
     * 树形组件
     */
    private static final String KEY_TREEVIEW = "orgtree";
    /**
     * 工具栏
     */
    private static final String KEY_TOOLBAR = "toolbarap";

    /**
     * Page cache key set to "false" before each tree search; it is passed to SearchUtil through
     * the shared page cache.
     */
    private static final String NO_RIGHT = "noRight";

    /**
     * Page cache key for the id of the focused tree node; it is written by changeNode and read by
     * the toolbar handlers to know which scheme they act on.
     */
    private static final String CURRENT_NODE = "CURRENT_NODE";

    /**
     * Page cache key for the joined ids of all scheme nodes; it is used in place of the root id
     * when the root is selected, and is also sent to the list as a custom parameter.
     */
    private static final String NODEIDS = "nodeIds";

    /**
     * Read from the page cache and passed on to the list as a custom parameter; this class never
     * writes it.
     */
    private static final String FILTERORG = "filterOrg";

    /**
     * Serves both as the model field name of the tax period and as the custom parameter and child
     * cache key that carry the period to the list.
     */
    private static final String PERIOD = "period";

    /**
     * The same key is used as a list custom parameter in changeNode and as a page cache key in
     * isChangedGroup.
     */
    private static final String IS_ROOT = "isRoot";

    private static final String ENTITY_NAME = "tccit_branch_share_bill";

    /**
     * Container key the list opens into; the same string is also the page cache key under which
     * the list's page id is stored.
     */
    private static final String LISTCONTENT = "listcontent";
    /**
     * 列表组件
     */
    private static final String BILLLISTAP = "billlistap";

    private static final String ORG_GROUP_ENTITY_NAME = "tctb_org_group_latest";

    /**
     * Id of the synthetic root node; every scheme node is its child, and choosing it means acting
     * on all listed schemes.
     */
    private static final String ROOT_NODE_ID = "0";


    @Override
    public void initialize() {
    }

    @Override
    public void registerListener(EventObject e) {
        // The tree, toolbar and search box all route events back to this plugin, so they must be
        // registered before any event fires.
        super.registerListener(e);
        TreeView tree = this.getView().getControl(KEY_TREEVIEW);
        tree.addTreeNodeClickListener(this);
        this.addItemClickListeners(KEY_TOOLBAR);
        Search sl = getControl(KEY_SEARCH);
        IFormView view = getView();
        IPageCache pageCache = getPageCache();
        TreeView treeView = getControl(KEY_TREEVIEW);
        // On Enter, non-empty text is lowercased and trimmed and then matched against the "number"
        // data key, which createTreeView fills with lowercased scheme numbers, so matching ignores
        // case. Empty text clears the cached result list and shows a hint.
        sl.addEnterListener(searchEnterEvent -> {
            if (!StringUtil.isEmpty(searchEnterEvent.getText())) {
                List<String> dataKey = new ArrayList<>();
                dataKey.add("number");
                pageCache.put(NO_RIGHT, String.valueOf(false));
                SearchUtil.searchMember(searchEnterEvent.getText().toLowerCase().trim(), false, view, pageCache, treeView, KEY_TREEVIEW, dataKey);
            } else {
                this.getPageCache().put("_resultlist", null);
                this.getView().showTipNotification(ResManager.loadKDString("请输入编码或名称后按回车键。", "BranchSharePlugin_0", "taxc-tccit", new Object[0]));
            }
        });
        addClickListeners("searchbefore", "searchnext");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // Nothing is built if the org list is empty, so the page stays without a tree and without
        // a list.
        IPageCache pageCache = getPageCache();
        DynamicObjectCollection dcs = TreeUtils.getOrgLists();
        if (dcs == null || dcs.isEmpty()) {
            return;
        }
        HasPermOrgResult hasPermOrgResult = PermissionUtils.getAllPermOrgs(getView());
        // 有所有权限
        pageCache.put("hasAllOrgPerm", Objects.toString(hasPermOrgResult.hasAllOrgPerm()));
        pageCache.put("hasPermOrgs", Objects.toString(hasPermOrgResult.getHasPermOrgs()));
        Date period = (Date) this.getModel().getValue(PERIOD);
        createTreeView(period);
    }

    /**
     * Rebuilds the whole tree for the given period and then focuses a node, which in turn reloads
     * the right-hand list through changeNode. Without a period, it only shows an error and leaves
     * the existing tree untouched.
     */
    private void createTreeView(Date period) {
        if (period == null) {
            getView().showErrorNotification(ResManager.loadKDString("请选择“所属税期”。", "BranchSharePlugin_1", "taxc-tccit", new Object[0]));
            return;
        }
        // Only schemes that are enabled for the period and built from the permitted orgs cached in
        // afterCreateNewData are listed.
        List<Long> hasPermOrgs = SerializationUtils.fromJsonStringToList(getPageCache().get("hasPermOrgs"), Long.class);
        List<DynamicObject> enableOrgs = BranchTaxbookBusinessService.queryEnableOrgGroups(hasPermOrgs, period);
        TreeView tree = getView().getControl(KEY_TREEVIEW);
        // All old nodes are removed first, because a period change can change which schemes are
        // enabled.
        tree.deleteAllNodes();
        List<TreeNode> nodeList = new ArrayList<>(enableOrgs.size());
        TreeNode parentNode = new TreeNode();
        parentNode.setParentid("");
        parentNode.setId(ROOT_NODE_ID);
        parentNode.setText(ResManager.loadKDString("全部汇总方案", "BranchSharePlugin_16", "taxc-tccit", new Object[0]));
        nodeList.add(parentNode);
        StringBuilder nodeIds = new StringBuilder(ROOT_NODE_ID);
        for (DynamicObject enableOrg : enableOrgs) {
            String id = enableOrg.getString("id");
            TreeNode leftRoot = new TreeNode();
            leftRoot.setParentid(ROOT_NODE_ID);
            leftRoot.setId(id);
            leftRoot.setText(enableOrg.getString("name"));
            Map<String, String> data = new LinkedHashMap<>(8);
            // The lowercased number is the search key that the Enter handler in registerListener
            // looks up.
            data.put("number", enableOrg.getString("number").toLowerCase());
            leftRoot.setData(data);
            nodeList.add(leftRoot);
            nodeIds.append(id).append(",");
        }
        nodeIds.deleteCharAt(nodeIds.length() - 1);
        getPageCache().put(NODEIDS, nodeIds.toString());
        TreeUtils.build(
                tree,
                nodeList,
                getPageCache(),
                false
        );
        getView().getPageCache().put("isRefresh", "true");

        String currentNodeId = getPageCache().get(CURRENT_NODE);
        // 有当前选中节点，则选中当前选中节点
        if (EmptyCheckUtils.isNotEmpty(currentNodeId) && !ROOT_NODE_ID.equals(currentNodeId) && nodeIds.toString().contains(currentNodeId)) {
            setDefaultNode(tree, currentNodeId);
        } else {
            // 没有当前选中节点，则选中当前默认汇总方案
            long loginOrgId = RequestContext.get().getOrgId();
            String defaultOrgGroup = BranchTaxbookBusinessService.getDefaultOrgGroup(loginOrgId, enableOrgs);
            setDefaultNode(tree, defaultOrgGroup);
        }
        // Expands one level so that the scheme nodes under the root are visible.
        TreeUtils.expand(tree, getPageCache(), 1);
    }

    /**
     * Focusing the node only changes the tree; changeNode is what records the selection and
     * reloads the list.
     */
    private void setDefaultNode(TreeView tree, String defaultNodeId) {
        TreeNode node = TreeUtils.getTreeNode(getPageCache(), tree, defaultNodeId);
        tree.focusNode(node);
        changeNode(node.getId());
    }

    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        String name = args.getProperty().getName();
        ChangeData[] changeSet = args.getChangeSet();
        // Only the period field is handled here; other fields are ignored.
        if (PERIOD.equals(name)) {
            Object newValue = changeSet[0].getNewValue();
            if (Objects.isNull(newValue)) {
                // 税期清空后刷新右侧列表
                IFormView childView = getView().getView(getPageCache().get(LISTCONTENT));
                childView.getPageCache().put(PERIOD, null);
                childView.invokeOperation("refresh");
                getView().sendFormAction(childView);
                return;
            }
            // 纳税年度发生变化时，将之前选中的节点信息清空
            getPageCache().remove(CURRENT_NODE);
            createTreeView((Date) newValue);
        }
    }

    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        String nodeId = (String) evt.getNodeId();
        String current = getPageCache().get(CURRENT_NODE);
        // Without a period the click is ignored after an error, and the tree focus is not
        // restored.
        if (checkPeriod()) {
            return;
        }
        // 判断选择的节点是否有权限
        TreeView treeView = (TreeView) getControl(KEY_TREEVIEW);
        TreeNode treeNode = TreeUtils.getTreeNode(getPageCache(), treeView, nodeId);
        // The node id is parsed as a scheme id. If the user may see none of the scheme's orgs, a
        // tip is shown and the check mark goes back to the previously selected node, so the list
        // still matches the cached selection.
        if (currentOrgGroupNoRight(Long.parseLong(nodeId))) {
            if (null != treeNode) {
                this.getView().showTipNotification(String.format(ResManager.loadKDString("“组织：%s”当前用户没有该组织的权限，请联系管理员。", "BranchSharePlugin_3", "taxc-tccit", new Object[0]), treeNode.getText()));
            }
            TreeUtils.checkNode(getPageCache(), treeView, current);
            return;
        }
        // 加载右侧列表
        this.getView().showLoading(null);
        changeNode(nodeId);
        this.getView().hideLoading();
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        // Every item acts on the embedded list, so a click is ignored until changeNode has opened
        // that list and cached its page id.
        IFormView childView = getView().getView(getPageCache().get(LISTCONTENT));
        if (childView == null) {
            return;
        }
        BillList billList = (BillList) childView.getControl(BILLLISTAP);
        Date period = (Date) this.getModel().getValue(PERIOD);
        List<String> itemList = Arrays.asList("viewsumscheme", "refresh", "datacollect", "calcshare", "submit", "newdata", "audit");
        // These items need a tax period; import, unsubmit and unaudit are not checked here.
        if (itemList.contains(itemKey) && checkPeriod()) {
            return;
        }
        if ("viewsumscheme".equals(itemKey)) {
            doViewSumScheme(period);
        } else if ("refresh".equals(itemKey)) {
            // Refresh only rebuilds the tree, which refocuses a node and reopens the list; it is
            // not forwarded to the list.
            createTreeView(period);
        } else {
            if ("import".equals(itemKey)) {
                // For each guarded item, the current user and login org are checked against this
                // app and form with a fixed permission id. Any result other than 1 ends the click
                // silently, with no message.
                int hasPrem = PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(), RequestContext.get().getOrgId(),
                        "tccit", "tccit_branch_share", "4730fc9f000003ae");
                if (hasPrem != 1) {
                    return;
                }
            }
            if ("datacollect".equals(itemKey)) {
                int hasPrem = PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(), RequestContext.get().getOrgId(),
                        "tccit", "tccit_branch_share", "4BFDNW+KTO6K");
                if (hasPrem != 1) {
                    return;
                }
                // Each helper returns true when the action must stop, so only a false result lets
                // the item be forwarded to the list below.
                if (doDataCollect(billList, period)) {
                    return;
                }
            } else if ("calcshare".equals(itemKey)) {
                int hasPrem = PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(), RequestContext.get().getOrgId(),
                        "tccit", "tccit_branch_share", "4BFDR=I7E6Z5");
                if (hasPrem != 1) {
                    return;
                }
                if (doCalcShare(billList, period)) {
                    return;
                }
            } else if ("submit".equals(itemKey)) {
                int hasPrem = PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(), RequestContext.get().getOrgId(),
                        "tccit", "tccit_branch_share", "804f6478000000ac");
                if (hasPrem != 1) {
                    return;
                }
                // Submit is forwarded only when every selected row has a rate in [0,1] and each
                // affected scheme's yearly rates add up to exactly 1.
                if (!checkShareRate(billList.getSelectedRows().getPrimaryKeyValues(), period)) {
                    return;
                }
            } else if ("newdata".equals(itemKey)) {
                // When no scheme is focused, or the root is focused, all scheme ids are synced.
                // The item key is then changed to refresh, so the list reloads instead of
                // receiving an unknown item.
                String currentNode = getPageCache().get(CURRENT_NODE);
                if (StringUtil.isBlank(currentNode) || ROOT_NODE_ID.equals(currentNode)) {
                    currentNode = getPageCache().get(NODEIDS);
                }
                BranchTaxbookBusinessService.newData(currentNode, period);
                getView().showSuccessNotification(ResManager.loadKDString("完成汇总方案同步。", "BranchShareServiceHelper_7", "taxc-tccit", new Object[0]));
                itemKey = "refresh";
            } else {
                // Unsubmit, audit, unaudit and any other item key not handled above reach this
                // branch. The selected rows are stamped with the operator and time before the list
                // performs the action.
                if ("unsubmit".equals(itemKey)) {
                    int hasPrem = PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(), RequestContext.get().getOrgId(),
                            "tccit", "tccit_branch_share", "80513207000000ac");
                    if (hasPrem != 1) {
                        return;
                    }
                } else if ("audit".equals(itemKey)) {
                    int hasPrem = PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(), RequestContext.get().getOrgId(),
                            "tccit", "tccit_branch_share", "47162f66000000ac");
                    if (hasPrem != 1) {
                        return;
                    }
                } else if ("unaudit".equals(itemKey)) {
                    int hasPrem = PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(), RequestContext.get().getOrgId(),
                            "tccit", "tccit_branch_share", "47165e8e000000ac");
                    if (hasPrem != 1) {
                        return;
                    }
                }
                //记录操作人操作时间
                writeOperate(billList.getSelectedRows().getPrimaryKeyValues(), itemKey);
                billList.refresh();
            }
            // Toolbar item keys in the list are prefixed with "bar". sendFormAction pushes the
            // child view's resulting changes to the client.
            billList.itemClick("bar" + itemKey, itemKey);
            getView().sendFormAction(childView);
        }
    }

    /**
     * Returns true when the period is missing, meaning the caller must stop; the error is shown
     * here.
     */
    private boolean checkPeriod() {
        Date period = (Date) this.getModel().getValue(PERIOD);
        if (period == null) {
            getView().showErrorNotification(ResManager.loadKDString("请选择“所属税期”。", "BranchSharePlugin_1", "taxc-tccit", new Object[0]));
            return true;
        }
        return false;
    }

    /**
     * Returns true only when submit may go on. The first pass loads the selected bills and stops
     * at the first rate outside [0,1], naming its org. The second pass runs once for each distinct
     * scheme among them: it sums the sharerate of all usable bills of that scheme within the
     * calendar year of the period, and requires the sum to equal 1. Example: 0.4 + 0.35 + 0.25
     * passes, while 0.4 + 0.5 yields a message with the total 0.9.
     */
    private boolean checkShareRate(Object[] ids, Date period) {
        //提交前校验分配比例是否等于1
        List<String> msgList = new ArrayList<>();
        DynamicObject[] load = BusinessDataServiceHelper.load(ids, EntityMetadataCache.getDataEntityType(ENTITY_NAME));
        for (DynamicObject obj : load) {
            BigDecimal sharerate = obj.getBigDecimal("sharerate");
            // 当期汇总方案分摊分配比例的数值范围[0,1]
            if (BigDecimal.ZERO.compareTo(sharerate) > 0 || BigDecimal.ONE.compareTo(sharerate) < 0) {
                getView().showErrorNotification(String.format(ResManager.loadKDString("税务组织（%s）当前分配比例超出数值范围[0，1]，请检查并修改分配比例明细数据。", "BranchShareServiceHelper_6", "taxc-tccit", new Object[0]), obj.getString("org.name")));
                return false;
            }
        }
        Date firstDateOfYear = DateUtils.getFirstDateOfYear(period);
        Date lastDateOfYear = DateUtils.getLastDateOfYear1(period);
        QFilter periodFilter = new QFilter(PERIOD, ">=", firstDateOfYear).and(PERIOD,
                "<=", lastDateOfYear);
        QFilter usableFilter = new QFilter("usable", "=", "1");
        // The merge function keeps the first name when several selected bills share a scheme, so
        // each scheme is summed and reported only once.
        Map<String, String> sumschemeMap = Arrays.stream(load).collect(Collectors.toMap(k -> k.getDynamicObject("sumscheme").getString("id"),
                v -> v.getDynamicObject("sumscheme").getString("name"), (key1, key2) -> key1));
        for (Map.Entry<String, String> entry : sumschemeMap.entrySet()) {
            String key = entry.getKey();
            QFilter sumschemeFilter = new QFilter("sumscheme", "=", Long.parseLong(key));
            // 查询当年该汇总方案可用数据的分配比例并累加
            DynamicObjectCollection rateList = QueryServiceHelper.query(ENTITY_NAME, "sharerate", new QFilter[]{sumschemeFilter, periodFilter, usableFilter});
            BigDecimal sumrate = BigDecimal.ZERO;
            if (!CollectionUtils.isEmpty(rateList)) {
                sumrate = rateList.stream().map(e -> e.getBigDecimal("sharerate")).reduce(BigDecimal.ZERO, BigDecimal::add);
            }
            // compareTo ignores scale, so a total of 1.0000 counts as equal to 1.
            if (sumrate.compareTo(BigDecimal.ONE) != 0) {
                String msg = ResManager.loadKDString("汇总方案“%1$s”分配比例合计值为“%2$s”，不等于1，请检查并修改“分配比例”明细数据。", "BranchSharePlugin_4", "taxc-tccit", new Object[0]);
                // A zero total is replaced by plain ZERO, so the message shows 0 rather than a
                // value with trailing decimal places.
                msgList.add(String.format(msg, entry.getValue(), sumrate.compareTo(BigDecimal.ZERO) == 0 ? BigDecimal.ZERO : sumrate));
            }
        }
        if (CollectionUtils.isEmpty(msgList)) {
            return true;
        }
        // Several failures are joined by line separators into one failed operation result; a
        // single failure becomes an error notification.
        if (msgList.size() > 1) {
            String showMsg = msgList.stream().collect(Collectors.joining(System.getProperty("line.separator")));
            this.getView().getFormShowParameter().getOpenStyle().setShowType(ShowType.Modal);
            OperationResult operationResult = new OperationResult();
            operationResult.setSuccess(false);
            operationResult.setMessage(showMsg);
            getView().showOperationResult(operationResult);
            return false;
        }
        getView().showErrorNotification(msgList.get(0));
        return false;
    }


    /**
     * Recalculates the rates for the cached node and period. Returns false on success, after
     * refreshing the list, so the item still goes on to the list. A business exception is shown as
     * an error and returns true to stop.
     */
    private boolean doCalcShare(BillList billList, Date period) {
        String nodeId = getPageCache().get(CURRENT_NODE);
        try {
            BranchShareServiceHelper.doCalcShare(getView(), nodeId, period);
            getView().showSuccessNotification(ResManager.loadKDString("已重新计算分配比例。", "BranchSharePlugin_2", "taxc-tccit", new Object[0]));
            billList.refresh();
            return false;
        } catch (KDBizException e) {
            getView().showErrorNotification(e.getMessage());
            return true;
        }
    }

    /**
     * Returns true to stop the collect. With no rows selected, a concrete scheme selects all of
     * its rows so that collection covers the whole list. The root gets an error instead, because
     * it spans several schemes.
     */
    private boolean doDataCollect(BillList billList, Date period) {
        if (period == null) {
            getView().showErrorNotification(ResManager.loadKDString("请选择“所属税期”。", "BranchSharePlugin_1", "taxc-tccit", new Object[0]));
            return true;
        }
        String nodeId = getPageCache().get(CURRENT_NODE);

        int selectedRowCount = billList.getSelectedRows().size();
        if (selectedRowCount == 0) {
            // 顶级汇总方案
            if (ROOT_NODE_ID.equals(nodeId)) {
                getView().showErrorNotification(ResManager.loadKDString("请选择需要采集数据的组织。", "BranchSharePlugin_8", "taxc-tccit", new Object[0]));
                return true;
            }
            billList.selectAllRows();
        }
        return false;
    }

    /**
     * Needs a concrete scheme and a period. It opens that scheme's bill read-only in a new main
     * tab, then writes a view log through the helper.
     */
    private void doViewSumScheme(Date period) {
        String currentNode = getPageCache().get(CURRENT_NODE);
        if (EmptyCheckUtils.isEmpty(currentNode) || ROOT_NODE_ID.equals(currentNode)) {
            getView().showErrorNotification(ResManager.loadKDString("请选择具体的“汇总方案”。", "BranchSharePlugin_6", "taxc-tccit", new Object[0]));
            return;
        }
        if (period == null) {
            getView().showErrorNotification(ResManager.loadKDString("请选择“所属税期”。", "BranchSharePlugin_1", "taxc-tccit", new Object[0]));
            return;
        }
        PageShowCommon.showBill(ShowType.MainNewTabPage, ORG_GROUP_ENTITY_NAME, Long.parseLong(currentNode), this.getView(), null, OperationStatus.VIEW);
        // 新增查看汇总方案日志
        BranchShareServiceHelper.addViewSumSchemeLog(currentNode);
    }

    /**
     * Finds the latest enterprise income tax scheme with status "2" whose validity overlaps the
     * year of the period, with an open invaliddate counted as still valid. It returns null when
     * none matches. Ordering by invaliddate descending with a limit of 1 picks one id, and a
     * second load then fetches its org rows.
     */
    private DynamicObject queryOrgGroup(QFilter orgFilter) {
        QFilter taxtypeFilter = new QFilter("taxtype", "=", "qysds");
        QFilter statusFilter = new QFilter("status", "=", "2");
        Date period = (Date) this.getModel().getValue(PERIOD);
        Date firstDateOfYear = DateUtils.getFirstDateOfYear(period);
        Date lastDateOfYear = DateUtils.getLastDateOfYear(period);
        //生效时间小于等于当年最后一天，失效时间大等于当年第一天的数据
        QFilter dateFilter = new QFilter("effectdate", "<=", lastDateOfYear).and(new QFilter("invaliddate", ">=", firstDateOfYear).or(new QFilter("invaliddate", "=", null)));
        // 查询存在有效版本方案包含的组织
        DynamicObject[] load = BusinessDataServiceHelper.load(ORG_GROUP_ENTITY_NAME, "id"
                , new QFilter[]{taxtypeFilter, statusFilter, dateFilter, orgFilter}, "invaliddate desc", 1);
        if (load == null || load.length == 0) {
            return null;
        }
        return BusinessDataServiceHelper.loadSingle(ORG_GROUP_ENTITY_NAME, "id,orgrow.orgid,orgrow.declaration,orgrow.shareid,participation", new QFilter[]{new QFilter("id", "=", load[0].get("id"))});
    }


    /**
     * The root stands for all cached scheme ids and any other node for itself. Without a period it
     * returns before the selection is cached or the list opened.
     */
    private void changeNode(String nodeId) {
        Map<String, Object> customParams = new HashMap<>();
        String nodes = ROOT_NODE_ID.equals(nodeId) ? getPageCache().get(NODEIDS) : nodeId;
        customParams.put(NODEIDS, nodes);
        customParams.put(FILTERORG, getPageCache().get(FILTERORG));
        Date period = (Date) this.getModel().getValue(PERIOD);
        if (period == null) {
            getView().showErrorNotification(ResManager.loadKDString("请选择“所属税期”。", "BranchSharePlugin_1", "taxc-tccit", new Object[0]));
            return;
        }
        TreeView treeView = this.getControl(KEY_TREEVIEW);
        TreeNode root = (TreeNode) TreeUtils.getCache(getPageCache(), treeView.getKey(), TreeNode.class);
        if (root != null && StringUtils.equals(nodeId, root.getId())) {
            customParams.put(IS_ROOT, true);
        }
        // Consistency warnings from isChangedGroup do not stop the list from being shown.
        if (StringUtil.isNotBlank(nodes)) {
            isChangedGroup(nodes, period);
        }

        customParams.put(PERIOD, DateUtils.format(period));
        // The selection is cached before the list opens, so toolbar handlers see the new node even
        // if showing the form fails.
        getPageCache().put(CURRENT_NODE, nodeId);
        // The new page id replaces the old one, so later lookups of the child view reach the list
        // just opened.
        String childPageId = showBillList(LISTCONTENT, ENTITY_NAME, getView(), customParams);
        getPageCache().put(LISTCONTENT, childPageId);
    }

    /**
     * Opens a bos_list for the given bill form inside the target container, sorted by orgseq, and
     * returns its page id. A null map becomes an empty one, so the list always gets a parameter
     * map.
     */
    public static String showBillList(String targetKey, String pageName, IFormView view, Map<String, Object> customParams) {
        ListShowParameter listShowParameter = new ListShowParameter();
        listShowParameter.setBillFormId(pageName);
        listShowParameter.setFormId("bos_list");
        // 过滤条件
        if (customParams == null) {
            listShowParameter.setCustomParams(new HashMap<>());
        } else {
            listShowParameter.setCustomParams(customParams);
        }
        // 在容器内打开
        listShowParameter.getOpenStyle().setTargetKey(targetKey);
        listShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
        listShowParameter.getListFilterParameter().setOrderBy("orgseq");
        view.showForm(listShowParameter);
        return listShowParameter.getPageId();
    }

    /**
     * Checks that the stored tax book still matches the scheme's current setup, and only shows
     * messages. Ids are split on commas and parsed as longs, so a non-numeric part throws. Only
     * the first scheme returned is examined, and an empty tax book skips every check.
     */
    private void isChangedGroup(String nodeIds, Date period) {
        List<Long> nodeList = Arrays.stream(nodeIds.split(",")).map(Long::parseLong).collect(Collectors.toList());
        String isRoot = getPageCache().get(IS_ROOT);
        // 选中顶级节点不做校验
        if ("true".equals(isRoot)) {
            return;
        }
        // 判断方案下组织数量和方案下组织信息是否一致
        DynamicObject[] orgGroups = BranchTaxbookBusinessService.queryOrgGroup(nodeList);
        // 方案不存在
        if (orgGroups.length <= 0) {
            this.getView().showErrorNotification(ResManager.loadKDString("当前方案已失效。", "BranchSharePlugin_17", "taxc-tccit", new Object[0]));
            createTreeView(period);
            return;
        }
        String groupId = orgGroups[0].getString("id");
        String groupName = orgGroups[0].getString("name");
        DynamicObjectCollection taxbookList = BranchTaxbookBusinessService.getTaxbookData(period, Long.parseLong(groupId));
        if (CollectionUtils.isEmpty(taxbookList)) {
            return;
        }
        DynamicObjectCollection orgrow = orgGroups[0].getDynamicObjectCollection("orgrow");
        // 校验汇总组织（declaration为2）的分摊标识是否发生变化
        // 拿到汇总组织，判断该组织是否未到生效时间或者已经失效
        Optional<DynamicObject> gtotalOrg = orgrow.stream().filter(e -> "2".equals(e.getString("declaration"))).findFirst();
        Optional<DynamicObject> ttotalOrg = taxbookList.stream().filter(e -> "2".equals(e.getString("declaration"))).findFirst();
        if (gtotalOrg.isPresent()) {
            DynamicObject object = gtotalOrg.get();
            long aLong = object.getDynamicObject("orgid").getLong("id");
            List<Long> enableOrg = BranchTaxbookBusinessService.filterEnableOrg(Collections.singletonList(aLong), DateUtils.getFirstDateOfYear(period));
            if (CollectionUtils.isEmpty(enableOrg)) {
                this.getView().showErrorNotification(ResManager.loadKDString("当前方案已失效。", "BranchSharePlugin_17", "taxc-tccit", new Object[0]));
                createTreeView(period);
                return;
            }
            if (object.getBoolean("shareid") && !ttotalOrg.isPresent()) {
                this.getView().showErrorNotification(String.format(ResManager.loadKDString("当前“%s”方案或税务组织状态存在更新变动，请重新进行数据采集并计算分配比例，否则当前汇总方案分摊台账数据不可用。", "BranchSharePlugin_18", "taxc-tccit", new Object[0]), groupName));
                return;
            } else if (object.getBoolean("shareid") && ttotalOrg.isPresent() && !ttotalOrg.get().getBoolean("shareid")) {
                this.getView().showErrorNotification(String.format(ResManager.loadKDString("当前“%s”方案或税务组织状态存在更新变动，请重新进行数据采集并计算分配比例，否则当前汇总方案分摊台账数据不可用。", "BranchSharePlugin_18", "taxc-tccit", new Object[0]), groupName));
                return;
            }
        }

        // 取declaration为3的组织中当年生效的纳税主体组织
        List<Long> collect1 = (List<Long>) orgrow.stream().filter(e -> "3".equals(e.getString("declaration"))).map(e -> e.getDynamicObject("orgid").getLong("id")).collect(Collectors.toList());
        List<Long> groupNsztOrg = BranchTaxbookBusinessService.getNsztOrg(collect1);
        List<Long> enableGroupList = BranchTaxbookBusinessService.filterEnableOrg(groupNsztOrg, DateUtils.getFirstDateOfYear(period));
        List<DynamicObject> gList = orgrow.stream().filter(e -> enableGroupList.contains(e.getDynamicObject("orgid").getLong("id"))).collect(Collectors.toList());

        // Tax book rows with hbfnszt "1" and declaration "3" are keyed by org; for duplicates the
        // first row wins, so the count compares distinct orgs. Example: three enabled scheme rows
        // against two tax book orgs produce the count warning.
        Map<Long, DynamicObject> tMap = taxbookList.stream().filter(e -> "1".equals(e.getString("hbfnszt"))).filter(e -> "3".equals(e.getString("declaration"))).collect(Collectors.toMap(k -> k.getLong("org"), Function.identity(), (v1, v2) -> v1));
        if (gList.size() != tMap.size()) {
            this.getView().showErrorNotification(String.format(ResManager.loadKDString("当前方案（方案名称：%s）或税务组织状态存在更新变动，两边数据量不一致，台账数据不可用，请重新执行“数据采集”和“计算分配比例”操作。", "BranchSharePlugin_19", "taxc-tccit", new Object[0]), groupName));
            return;
        }
        for (DynamicObject row : gList) {
            DynamicObject taxbook = tMap.get(row.getDynamicObject("orgid").getLong("id"));
            if (Objects.isNull(taxbook)) {
                this.getView().showErrorNotification(String.format(ResManager.loadKDString("当前方案（方案名称：%s）或税务组织状态存在更新变动，两边数据量不一致，台账数据不可用，请重新执行“数据采集”和“计算分配比例”操作。", "BranchSharePlugin_20", "taxc-tccit", new Object[0]), groupName));
                return;
            }
            //校验汇总方案纳税主体明细内的参与分摊标识是否一致
            if (!row.getString("shareid").equals(taxbook.getString("shareid"))) {
                this.getView().showErrorNotification(String.format(ResManager.loadKDString("当前方案（方案名称：%s）或税务组织状态存在更新变动，两边数据量不一致，台账数据不可用，请重新执行“数据采集”和“计算分配比例”操作。", "BranchSharePlugin_21", "taxc-tccit", new Object[0]), groupName));
                return;
            }
        }
    }

    /**
     * Returns false when no valid scheme is found for the id. Otherwise it returns true only if
     * the user lacks permission on every org row; allMatch is true for an empty row set, so a
     * scheme without rows also counts as no right.
     */
    private boolean currentOrgGroupNoRight(long orgId) {
        QFilter orgFilter = new QFilter("id", "=", orgId);
        DynamicObject orgGroup = queryOrgGroup(orgFilter);
        if (orgGroup == null) {
            return false;
        }
        return orgGroup.getDynamicObjectCollection("orgrow").stream().allMatch(d -> currentOrgNoRight(getPageCache(), d.getString("orgid.id")));
    }


    /**
     * 当前组织是否无权限
     */
    private boolean currentOrgNoRight(IPageCache pageCache, String nodeId) {
        Boolean hasAllOrgPerm = SerializationUtils.fromJsonString(pageCache.get("hasAllOrgPerm"), boolean.class);
        List<Long> hasPermOrgs = SerializationUtils.fromJsonStringToList(pageCache.get("hasPermOrgs"), Long.class);
        // 判断当前节点是不是组织节点
        if (StringUtils.isNumeric(nodeId)) {
            // Full org permission always grants access. Otherwise a numeric id needs to be in the
            // cached permitted list.
            return (null == hasAllOrgPerm || !hasAllOrgPerm) && !hasPermOrgs.contains(Long.parseLong(nodeId));
        }
        // A non-numeric value is treated as search text: orgs whose number or name contains it are
        // found, and access needs at least one of them to be permitted.
        DynamicObjectCollection collection = QueryServiceHelper.query("bos_org", "id", new QFilter[]{new QFilter("number", "like", "%" + nodeId + "%").or("name", "like", "%" + nodeId + "%")});
        return (null == hasAllOrgPerm || !hasAllOrgPerm) && collection.stream().noneMatch(v -> hasPermOrgs.contains(v.getLong("id")));
    }

    /**
     * 记录操作人操作时间
     */
    private static void writeOperate(Object[] ids, String itemKey) {
        // Bills are loaded once and then matched back by id, so ids that did not load are skipped.
        DynamicObject[] objCol = BusinessDataServiceHelper.load(ids, MetadataServiceHelper.getDataEntityType("tccit_branch_share_bill"));
        for (Object id : ids) {
            Optional<DynamicObject> first = Arrays.stream(objCol).filter(v -> v.get("id").equals(id)).findFirst();
            if (first.isPresent()) {
                DynamicObject dynamicObject = first.get();
                String billstatus = dynamicObject.getString("billstatus");
                String declaration = dynamicObject.getString("declaration");
                String participation = dynamicObject.getString("participation");
                // A summary row (declaration "2") that does not participate is never stamped.
                if ("2".equals(declaration) && "false".equals(participation)) {
                    continue;
                }
                // The status filters stamp only rows the action can change: status A only on
                // submit, status B on anything except submit and unaudit, status C only on
                // unaudit. Example: a status B bill being audited is stamped, while a status A
                // bill being audited is skipped.
                if ("A".equals(billstatus) && !"submit".equals(itemKey)) {
                    continue;
                }
                if ("B".equals(billstatus) && "submit".equals(itemKey)) {
                    continue;
                }
                if ("B".equals(billstatus) && "unaudit".equals(itemKey)) {
                    continue;
                }
                if ("C".equals(billstatus) && !"unaudit".equals(itemKey)) {
                    continue;
                }
                RequestContext context = RequestContext.get();
                dynamicObject.set("operator", context.getUserName());
                dynamicObject.set("operatetime", DateUtils.formatHMS(new Date()));
                // Each bill is saved on its own.
                SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
            }
        }

    }

}
