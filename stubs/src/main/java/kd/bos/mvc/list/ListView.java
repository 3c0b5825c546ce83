// Stand-in for the platform's ListView: the view of a list of bill form `billFormId` (a list
// form, or a ListShowParameter's bill form). Opening runs the list plug-ins ("list"."plugins"):
// setView, initialize, registerListener, preOpenForm, then for a tree list initTreeToolbar and
// refreshNode, filterContainerInit (default values of the common filter columns become the
// control filters), beforeCreateListColumns, beforeBindData, setFilter and the row query,
// afterBindData. Rows shown = the show parameter's list filters + control filters + the tree's
// current node + setFilter's filters; each refresh prints them. Operations other than donothing
// run on the selected rows, then the list refreshes.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.function.Consumer;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.filter.ControlFilter;
import kd.bos.entity.filter.ControlFilters;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.filter.FilterContainer;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.events.SetFilterListener;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.list.plugin.AbstractTreeListPlugin;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public class ListView extends FormView implements IListView {
    private final String billFormId;
    private final String listEntity;
    private final JSONObject list;
    private final TreeListModel treeModel;
    private final ControlFilters controlFilters = new ControlFilters();
    private List<IListColumn> columns = new ArrayList<>();
    private DynamicObjectCollection rows = new DynamicObjectCollection();

    public ListView(FormShowParameter p, FormMetadataCache.FormConfig config) {
        super(p, config);
        String b = p instanceof ListShowParameter ? ((ListShowParameter) p).getBillFormId() : null;
        billFormId = b != null ? b : p.getFormId();
        listEntity = config.getListEntityId();
        list = config.getList();
        treeModel = list.getJSONObject("tree") != null ? new TreeListModel(list.getJSONObject("tree")) : null;
    }

    @Override
    protected List<FormMetadataCache.PlugIn> pluginNames() { return config.getListPlugins(); }

    @Override
    protected void createPlugins() {
        super.createPlugins();
        model = new kd.bos.mvc.bill.BillModel(this, EntityMetadataCache.getDataEntityType(listEntity));
    }

    private void forList(Consumer<AbstractListPlugin> c) {
        for (IFormPlugin p : getPlugins()) {
            if (p instanceof AbstractListPlugin) {
                c.accept((AbstractListPlugin) p);
            }
        }
    }

    @Override
    protected void start() {
        if (!startPlugins()) {
            return;
        }
        EventObject e = new EventObject(this);
        if (treeModel != null) {
            forList(p -> {
                if (p instanceof AbstractTreeListPlugin) {
                    ((AbstractTreeListPlugin) p).initTreeToolbar(e);
                }
            });
            refreshTree();
        }
        List<FilterColumn> filterColumns = new ArrayList<>();
        JSONArray fs = list.getJSONArray("filters");
        if (fs != null) {
            fs.forEach(f -> filterColumns.add(new CommonFilterColumn(f.toString())));
        }
        FilterContainerInitArgs fa = new FilterContainerInitArgs(getControl("filtercontainerap"), filterColumns);
        forList(p -> p.filterContainerInit(fa));
        for (FilterColumn c : filterColumns) {
            if (!c.getDefaultValues().isEmpty()) {
                controlFilters.getFilters().put(c.getFieldName(), new ControlFilter(c.getDefaultValues()));
            }
        }
        List<IListColumn> cols = new ArrayList<>();
        JSONArray cs = list.getJSONArray("columns");
        if (cs != null) {
            cs.forEach(c -> cols.add(IListColumn.of(c.toString())));
        } else {
            for (IDataEntityProperty p : entityType().getProperties()) {
                if (!(p instanceof DynamicCollectionProperty) && !"id".equals(p.getName())) {
                    cols.add(IListColumn.of(p.getName()));
                }
            }
        }
        BeforeCreateListColumnsArgs ca = new BeforeCreateListColumnsArgs(getControl("billlistap"), cols);
        forList(p -> p.beforeCreateListColumns(ca));
        columns = ca.getListColumns();
        plugins.forEach(p -> p.beforeBindData(e));
        refresh();
        plugins.forEach(p -> p.afterBindData(e));
    }

    private MainEntityType entityType() { return EntityMetadataCache.getDataEntityType(listEntity); }

    @Override
    protected Control createControl(String key) {
        if (config.getControls().getJSONObject(key) == null) {
            if ("billlistap".equals(key)) {
                return new BillList();
            }
            if ("filtercontainerap".equals(key)) {
                return new FilterContainer();
            }
            if ("treeview".equals(key) && treeModel != null) {
                return new TreeView();
            }
        }
        return super.createControl(key);
    }

    public String getBillFormId() { return billFormId; }

    @Override
    protected String formKey() { return billFormId; }

    public String getListEntityId() { return listEntity; }

    public TreeListModel getTreeModel() { return treeModel; }

    public ControlFilters getControlFilters() { return controlFilters; }

    public List<IListColumn> getColumns() { return columns; }

    public DynamicObjectCollection getRows() { return rows; }

    private BillList billList() { return getControl("billlistap"); }

    public ListSelectedRowCollection getSelectedRows() { return billList().getSelectedRows(); }

    /** The main org ("list"."mainOrg", default "org") of each selected row. */
    public List<Long> getSelectedMainOrgIds() {
        String f = list.getString("mainOrg") != null ? list.getString("mainOrg") : "org";
        List<Long> ids = new ArrayList<>();
        Object[] pks = getSelectedRows().getPrimaryKeyValues();
        if (pks.length > 0) {
            for (DynamicObject r : QueryServiceHelper.query(listEntity, "id," + f, new QFilter[] {new QFilter("id", "in", pks)})) {
                ids.add(r.getLong(f));
            }
        }
        return ids;
    }

    /** Runs refreshNode on the tree list plug-ins (the platform loads the tree if there is none). */
    public void refreshTree() {
        treeModel.getTreeFilter().clear();
        RefreshNodeEvent e = new RefreshNodeEvent(getControl("treeview"), treeModel.getCurrentNodeId());
        boolean any = false;
        for (IFormPlugin p : getPlugins()) {
            if (p instanceof AbstractTreeListPlugin) {
                ((AbstractTreeListPlugin) p).refreshNode(e);
                any = true;
            }
        }
        if (!any) {
            loadTree();
        }
    }

    public void loadTree() {
        treeModel.loadNodes();
        TreeView tv = getControl("treeview");
        tv.deleteAllNodes();
        tv.addNode(treeModel.getRoot());
    }

    /** Runner: a click on tree node `nodeId`; the list shows that node's rows. */
    public void clickTreeNode(String nodeId) {
        treeModel.setCurrentNodeId(nodeId);
        TreeView tv = getControl("treeview");
        tv.fireTreeNodeClick(nodeId);
        refresh();
    }

    /** Runner: sets the filter container's values of `field` (empty clears it) and refreshes. */
    public void setControlFilter(String field, List<Object> values) {
        if (values == null || values.isEmpty()) {
            controlFilters.getFilters().remove(field);
        } else {
            controlFilters.getFilters().put(field, new ControlFilter(values));
        }
        refresh();
    }

    /** Runner: the picker of filter field `field`, after the list plug-ins and listeners ran. */
    public BeforeFilterF7SelectEvent filterF7(String field) {
        FilterContainer fc = getControl("filtercontainerap");
        BeforeFilterF7SelectEvent e = new BeforeFilterF7SelectEvent(fc, field);
        forList(p -> p.filterContainerBeforeF7Select(e));
        fc.fireBeforeF7Select(e);
        print("filter f7 " + field + ": filters=" + e.getQfilters() + " params=" + e.getCustomParams());
        return e;
    }

    /** Queries and prints the rows shown. */
    public void refresh() {
        List<QFilter> filters = new ArrayList<>();
        if (showParameter instanceof ListShowParameter) {
            filters.addAll(((ListShowParameter) showParameter).getListFilterParameter().getQFilters());
        }
        controlFilters.getFilters().forEach((f, cf) -> filters.add(new QFilter(f, "in", cf.getValue())));
        if (treeModel != null && treeModel.getNodeFilter() != null) {
            filters.add(treeModel.getNodeFilter());
        }
        BillList bl = billList();
        SetFilterEvent se = new SetFilterEvent(bl, filters);
        forList(p -> p.setFilter(se));
        for (SetFilterListener l : bl.getSetFilterListeners()) {
            l.setFilter(se);
        }
        List<QFilter> all = new ArrayList<>(se.getQFilters());
        all.addAll(se.getCustomQFilters());
        // Only id and whichever of number, name and billno the entity has are queried, whatever
        // list columns were set up, while the platform's list loads the fields of its list
        // columns.
        StringBuilder select = new StringBuilder("id");
        for (String f : new String[] {"number", "name", "billno"}) {
            if (entityType().getProperty(f) != null) {
                select.append(',').append(f);
            }
        }
        String order = showParameter instanceof ListShowParameter ? ((ListShowParameter) showParameter).getListFilterParameter().getOrderBy() : null;
        rows = QueryServiceHelper.query(listEntity, select.toString(), all.toArray(new QFilter[0]), order != null ? order : list.getString("order"));
        List<String> shown = new ArrayList<>();
        rows.forEach(r -> shown.add(show(r)));
        print("list " + billFormId + ": " + rows.size() + " rows " + shown);
        bl.keepShown();
    }

    /** Runner: a click on the hyperlink of `field` in the row with pk `pk`. */
    public void clickHyperLink(Object pk, String field) {
        BillList bl = billList();
        bl.select(pk);
        int row = 0;
        for (int i = 0; i < rows.size(); i++) {
            if (String.valueOf(rows.get(i).getPkValue()).equals(String.valueOf(pk))) {
                row = i;
            }
        }
        HyperLinkClickArgs a = new HyperLinkClickArgs(bl, field, row);
        forList(p -> p.billListHyperLinkClick(a));
        if (!a.isCancel()) {
            BillShowParameter p = new BillShowParameter();
            p.setFormId(listEntity);
            p.setPkId(bl.getCurrentSelectedRowInfo().getPrimaryKeyValue());
            p.setStatus(OperationStatus.EDIT);
            showForm(p);
        }
    }

    @Override
    protected OperationResult runOperation(FormOperate op) {
        if ("donothing".equals(op.getType())) {
            return new OperationResult();
        }
        DynamicObject[] objs = BusinessDataServiceHelper.load(getSelectedRows().getPrimaryKeyValues(), entityType());
        OperationResult r = OperationServiceHelper.executeOperate(op.getOperateKey(), listEntity, objs, OperateOption.create());
        showOperationResult(r);
        refresh();
        return r;
    }
}
