// Stand-in for the platform's form view: an open form page. `open` creates the plug-ins named in
// the form's metadata (kd.bos.form.FormMetadataCache) and runs them in the platform's order:
// setView, initialize, registerListener, preOpenForm, then create (afterCreateNewData) or load
// (loadData, afterLoadData; afterCopyData when opened ADDNEW with a pk) the data, beforeBindData,
// afterBindData. Effects are printed as one line each through `print` (messages, notifications,
// confirm boxes, forms shown, fields set, entries shown); child views opened by showForm keep a
// link to this view, and closing one runs the CloseCallBack's plug-in's closedCallBack here.
// A later request (a runner step, see nextRequest) that reaches the page gets new plug-in
// instances, as the platform makes them per request: they run initialize and registerListener
// (their listeners replace the old ones on the page's controls); the model, page cache, custom
// params and controls stay, and a callback goes to the new plug-in of the class that asked for it.
package kd.bos.mvc.form;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.events.LoadDataEventArgs;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.filter.FilterContainer;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FieldTip;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.LargeTextEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.bill.BillModel;
import kd.bos.mvc.bill.BillView;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public class FormView implements IFormView {
    private static Consumer<String> sink = System.out::println;
    private static final Map<String, FormView> PAGES = new LinkedHashMap<>();
    private static FormView lastOpened;
    private static int requests;

    protected final FormShowParameter showParameter;
    protected final FormMetadataCache.FormConfig config;
    protected final List<IFormPlugin> plugins = new ArrayList<>();
    protected final Map<String, Control> controls = new LinkedHashMap<>();
    protected BillModel model;
    protected FormView parent;
    private final PageCache pageCache = new PageCache();
    private final ClientViewProxy clientViewProxy = new ClientViewProxy();
    private final List<String> clientCallBacks = new ArrayList<>();
    private ConfirmCallBackListener pendingConfirm;
    private Object returnData;
    private boolean closed;
    private int pluginsRequest;

    /** IPageCache of one page: a text map. */
    public static class PageCache implements IPageCache {
        private final Map<String, String> values = new LinkedHashMap<>();

        public String get(String key) { return values.get(key); }

        public void put(String key, String value) { values.put(key, value); }

        public void put(Map<String, String> all) { values.putAll(all); }

        public void remove(String key) { values.remove(key); }

        public Map<String, String> getAll() { return values; }
    }

    protected FormView(FormShowParameter showParameter, FormMetadataCache.FormConfig config) {
        this.showParameter = showParameter;
        this.config = config;
    }

    /** Where effect lines go (default: standard out). */
    public static void setSink(Consumer<String> out) { sink = out; }

    public static void print(String line) { sink.accept(line); }

    /** A value as shown in output lines: a data object as its id (and number/name). */
    public static String show(Object v) {
        if (v instanceof DynamicObject) {
            DynamicObject o = (DynamicObject) v;
            String n = o.containsProperty("number") ? o.getString("number") : o.containsProperty("name") ? o.getString("name") : "";
            return o.getPkValue() + (n == null || n.isEmpty() ? "" : "(" + n + ")");
        }
        if (v instanceof Date) {
            return new SimpleDateFormat("yyyy-MM-dd").format((Date) v);
        }
        if (v instanceof BigDecimal) {
            return ((BigDecimal) v).stripTrailingZeros().toPlainString();
        }
        if (v instanceof DynamicObjectCollection) {
            return ((Collection<?>) v).size() + " rows";
        }
        return String.valueOf(v);
    }

    /** Opens a form (bill, form or list, as its metadata says) with its plug-ins. */
    public static FormView open(FormShowParameter p, FormView parent) {
        String formId = p instanceof ListShowParameter && ((ListShowParameter) p).getBillFormId() != null
                ? ((ListShowParameter) p).getBillFormId() : p.getFormId();
        FormMetadataCache.FormConfig config = FormMetadataCache.getFormConfig(formId);
        FormView v = p instanceof ListShowParameter || "list".equals(config.getType()) ? new ListView(p, config) : new BillView(p, config);
        v.parent = parent;
        if (parent != null) {
            p.setParentFormId(parent.showParameter.getFormId());
            p.setParentPageId(parent.getPageId());
        }
        PAGES.put(p.getPageId(), v);
        v.start();
        if (v.closed) {
            PAGES.remove(p.getPageId());
        } else {
            lastOpened = v;
        }
        return v;
    }

    /** The view opened last that is still open, or null. */
    public static FormView current() {
        if (lastOpened != null && lastOpened.closed) {
            FormView v = null;
            for (FormView o : PAGES.values()) {
                v = o;
            }
            lastOpened = v;
        }
        return lastOpened;
    }

    /** The open view of this form id opened last (e.g. a child form shown in a container), or null. */
    public static FormView latest(String formId) {
        FormView v = null;
        for (FormView o : PAGES.values()) {
            if (!o.closed && formId.equals(o.showParameter.getFormId())) {
                v = o;
            }
        }
        return v;
    }

    /** The plug-in class names of this view. */
    protected List<FormMetadataCache.PlugIn> pluginNames() { return config.getPlugins(); }

    /** Runner: a new request begins; a page it reaches gets new plug-ins (see getPlugins). */
    public static void nextRequest() { requests++; }

    protected void createPlugins() {
        newPlugins();
        String entity = config.getEntityId() != null ? config.getEntityId() : showParameter.getFormId();
        model = new BillModel(this, EntityMetadataCache.getDataEntityType(entity));
    }

    /** New plug-in instances for the request under way. */
    private void newPlugins() {
        pluginsRequest = requests;
        plugins.clear();
        for (FormMetadataCache.PlugIn n : pluginNames()) {
            plugins.add(TypesContainer.createInstance(n.getClassName()));
        }
        for (IFormPlugin p : plugins) {
            p.setView(this);
        }
    }

    private void initPlugins() {
        plugins.forEach(IFormPlugin::initialize);
        EventObject e = new EventObject(this);
        plugins.forEach(p -> p.registerListener(e));
    }

    /** initialize, registerListener and preOpenForm; false when a plug-in cancelled the opening. */
    protected boolean startPlugins() {
        createPlugins();
        initPlugins();
        PreOpenFormEventArgs pre = new PreOpenFormEventArgs(this);
        for (IFormPlugin p : plugins) {
            p.preOpenForm(pre);
        }
        if (pre.isCancel()) {
            print("open cancelled: " + formKey());
            closed = true;
            return false;
        }
        return true;
    }

    protected void start() {
        if (!startPlugins()) {
            return;
        }
        loadAndBind();
    }

    /** Creates the data (afterCreateNewData) or loads it by the pk, then binds it. */
    protected void loadAndBind() {
        EventObject e = new EventObject(this);
        Object pk = showParameter.getPkId();
        if (pk == null) {
            model.setCreating(true);
            try {
                plugins.forEach(p -> p.afterCreateNewData(e));
            } finally {
                model.setCreating(false);
            }
        } else {
            DynamicObject stored = BusinessDataServiceHelper.loadSingle(pk, model.getDataEntityType().getName());
            LoadDataEventArgs le = new LoadDataEventArgs(model, stored);
            plugins.forEach(p -> p.loadData(le));
            DynamicObject data = le.getDataEntity();
            boolean copy = showParameter.getStatus() == OperationStatus.ADDNEW;
            if (data != null) {
                if (copy) {
                    data = data.copyTo(model.getDataEntityType());
                    data.set("id", null);
                }
                model.setDataEntity(data);
            }
            plugins.forEach(p -> {
                if (copy) {
                    p.afterCopyData(e);
                } else {
                    p.afterLoadData(e);
                }
            });
        }
        plugins.forEach(p -> p.beforeBindData(e));
        plugins.forEach(p -> p.afterBindData(e));
    }

    /** The plug-ins of the request under way: the first time a later request reaches the page, new ones. */
    public List<IFormPlugin> getPlugins() {
        if (pluginsRequest != requests && !closed) {
            controls.values().forEach(Control::clearListeners);
            newPlugins();
            initPlugins();
        }
        return plugins;
    }

    /** The plug-in of this request of the class of `p` (a callback names its plug-in by class), else `p`. */
    private IFormPlugin current(IFormPlugin p) {
        return getPlugins().stream().filter(q -> q.getClass() == p.getClass()).findFirst().orElse(p);
    }

    public FormShowParameter getFormShowParameter() { return showParameter; }

    public String getPageId() { return showParameter.getPageId(); }

    public String getEntityId() { return model.getDataEntityType().getName(); }

    public BillModel getModel() { return model; }

    public IPageCache getPageCache() { return pageCache; }

    @SuppressWarnings("unchecked")
    public <T> T getService(Class<?> type) {
        if (type == IPageCache.class) {
            return (T) pageCache;
        }
        if (type == IClientViewProxy.class) {
            return (T) clientViewProxy;
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        Control c = controls.get(key);
        if (c == null) {
            c = createControl(key);
            c.setKey(key);
            c.setView(this);
            controls.put(key, c);
        }
        return (T) c;
    }

    /** A control of type `type` (see FormMetadataCache), or null for an unknown type. */
    protected Control controlOfType(String type, JSONObject spec) {
        switch (type) {
            case "button": return new Button();
            case "label": return new Label();
            case "search": return new Search();
            case "entrygrid": return new EntryGrid();
            case "treeentrygrid": return new TreeEntryGrid();
            case "cardentry": return new CardEntry();
            case "treeview": return new TreeView();
            case "tab": {
                Tab t = new Tab();
                t.setCurrentTab(spec.getString("current"));
                return t;
            }
            case "basedataedit": return new BasedataEdit();
            case "comboedit": return new ComboEdit();
            case "fieldedit": return new FieldEdit();
            case "largetextedit": {
                LargeTextEdit l = new LargeTextEdit();
                l.setTagFieldKey(spec.getString("tag"));
                return l;
            }
            case "billlist": return new BillList();
            case "filtercontainer": return new FilterContainer();
            default: return null;
        }
    }

    protected Control createControl(String key) {
        JSONObject spec = config.getControls().getJSONObject(key);
        Control c = spec != null && spec.getString("type") != null ? controlOfType(spec.getString("type"), spec) : null;
        IDataEntityProperty p = model.getDataEntityType().getProperty(key);
        if (c == null && p instanceof DynamicCollectionProperty) {
            c = new EntryGrid();
        }
        if (c == null && (p != null || model.entryOf(key) != null)) {
            IDataEntityProperty fp = model.getProperty(key);
            c = fp instanceof BasedataProp ? new BasedataEdit() : fp instanceof ComboProp ? new ComboEdit() : new FieldEdit();
        }
        if (c instanceof FieldEdit) {
            ((FieldEdit) c).setEntryKey(model.entryOf(key));
        }
        return c != null ? c : new Control();
    }

    /** Custom params reach a child form JSON-converted: data objects become JSONObjects (references as ids), collections JSONArrays. */
    static Object toJsonParam(Object v) {
        if (v instanceof DynamicObject) {
            JSONObject o = new JSONObject(true);
            ((DynamicObject) v).getStoredValues().forEach((k, x) -> o.put(k, x instanceof DynamicObject ? ((DynamicObject) x).getPkValue() : toJsonParam(x)));
            return o;
        }
        if (v instanceof DynamicObjectCollection) {
            com.alibaba.fastjson.JSONArray a = new com.alibaba.fastjson.JSONArray();
            ((DynamicObjectCollection) v).forEach(r -> a.add(toJsonParam(r)));
            return a;
        }
        return v;
    }

    public IFormView getParentView() { return parent; }

    public IFormView getView(String pageId) { return PAGES.get(pageId); }

    public boolean isClosed() { return closed; }

    public void showForm(FormShowParameter parameter) {
        parameter.getCustomParams().replaceAll((k, v) -> toJsonParam(v));
        print("show form: " + parameter.describe());
        open(parameter, this);
    }

    public void showMessage(String message) { print("message: " + message); }

    public void showMessage(String message, String detail, MessageTypes type) {
        print("message: " + message + (detail != null && !detail.isEmpty() ? " | " + detail : ""));
    }

    public void showErrorNotification(String message) { print("error: " + message); }

    public void showTipNotification(String message) { print("tip: " + message); }

    public void showSuccessNotification(String message) { print("success: " + message); }

    public void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener) {
        pendingConfirm = listener;
        print("confirm: " + message + " [" + options + "]");
    }

    /** Runner: answers the pending confirm box; false when there is none. */
    public boolean answerConfirm(MessageBoxResult result) {
        ConfirmCallBackListener l = pendingConfirm;
        if (l == null) {
            return false;
        }
        pendingConfirm = null;
        print("confirm answered: " + result);
        MessageBoxClosedEvent event = new MessageBoxClosedEvent(this, l.getCallBackId(), result);
        if (l.getPlugin() == null) {
            getPlugins().forEach(p -> p.confirmCallBack(event));
        } else {
            current(l.getPlugin()).confirmCallBack(event);
        }
        return true;
    }

    public void showFieldTip(FieldTip tip) { print("field tip: " + tip); }

    public void showOperationResult(OperationResult result) {
        if (result.getMessage() != null) {
            print((result.isSuccess() ? "success: " : "error: ") + result.getMessage());
        }
        for (OperateErrorInfo e : result.getAllErrorInfo()) {
            print("error: " + e.getMessage());
        }
        if (result.isSuccess() && result.getMessage() == null) {
            print("success: operation done");
        }
    }

    /** The operation object of `key` (its type from the "operations" metadata). */
    protected FormOperate operate(String key) {
        return FormOperate.create(key, FormMetadataCache.getOperation(formKey(), key).getString("type"));
    }

    /** The id whose metadata describes this view. */
    protected String formKey() { return showParameter.getFormId();
    }

    public OperationResult invokeOperation(String operationKey) {
        FormOperate op = operate(operationKey);
        BeforeDoOperationEventArgs be = new BeforeDoOperationEventArgs(op);
        for (IFormPlugin p : getPlugins()) {
            p.beforeDoOperation(be);
            if (be.isCancel()) {
                OperationResult r = new OperationResult();
                r.setSuccess(false);
                r.setMessage("cancelled");
                return r;
            }
        }
        String confirm = FormMetadataCache.getOperation(formKey(), operationKey).getString("confirm");
        if (confirm != null) {
            // An operation that asks first: the answer goes to every plug-in's confirmCallBack
            // under the operation key, and the plug-ins do the work.
            showConfirm(confirm, MessageBoxOptions.YesNo, new ConfirmCallBackListener(operationKey, null));
            return new OperationResult();
        }
        OperationResult result = runOperation(op);
        AfterDoOperationEventArgs ae = new AfterDoOperationEventArgs(op, operationKey, result);
        getPlugins().forEach(p -> p.afterDoOperation(ae));
        return result;
    }

    /** The operation's own work on the form's data (see OperationServiceHelper). */
    protected OperationResult runOperation(FormOperate op) {
        if ("donothing".equals(op.getType()) && "refresh".equals(op.getOperateKey())) {
            // refresh: the page's data is made (or read) again from scratch and bound again
            model.setDataEntity(new DynamicObject(model.getDataEntityType()));
            print("refresh: " + formKey());
            loadAndBind();
            return new OperationResult();
        }
        if ("donothing".equals(op.getType())) {
            return new OperationResult();
        }
        DynamicObject data = model.getDataEntity();
        OperationResult r = OperationServiceHelper.executeOperate(op.getOperateKey(), getEntityId(), new DynamicObject[] {data}, OperateOption.create());
        if (!r.isSuccess()) {
            showOperationResult(r);
        } else {
            model.setDataChanged(false);
        }
        return r;
    }

    // Visibility and enablement of controls only matter to a client; there is none here.
    public void setVisible(Boolean v, String... keys) {
        print((Boolean.TRUE.equals(v) ? "visible: " : "hidden: ") + String.join(", ", keys));
    }

    public void setEnable(Boolean v, String... keys) {
    }

    public void setEnable(Boolean v, int row, String... keys) {
    }

    /**
     * Empty in this stub, whereas the platform's updateView sends the model's current values to
     * the client page.
     */
    public void updateView() {
    }

    /** An entry shown again prints its rows. */
    public void updateView(String key) {
        IDataEntityProperty p = model.getDataEntityType().getProperty(key);
        if (p instanceof DynamicCollectionProperty) {
            DynamicObjectCollection rows = model.getEntryEntity(key);
            print("entry " + key + ": " + rows.size() + " rows");
            for (int i = 0; i < rows.size(); i++) {
                StringBuilder b = new StringBuilder("  [" + i + "]");
                rows.get(i).getStoredValues().forEach((k, v) -> b.append(' ').append(k).append('=').append(show(v)));
                print(b.toString());
            }
        }
    }

    /**
     * Empty here, while the platform refreshes that one row of the entry on the client.
     */
    public void updateView(String key, int row) {
    }

    public void returnDataToParent(Object data) { returnData = data; }

    public Object getReturnData() { return returnData; }

    /** beforeClosed may keep the form open; else the parent's CloseCallBack plug-in is told. */
    public void close() {
        BeforeClosedEvent e = new BeforeClosedEvent(this);
        for (IFormPlugin p : getPlugins()) {
            p.beforeClosed(e);
        }
        if (e.isCancel()) {
            print("close cancelled: " + formKey());
            return;
        }
        closed = true;
        PAGES.remove(getPageId());
        print("closed: " + formKey() + (returnData != null ? " returned " + returnData : ""));
        if (parent != null && showParameter.getCloseCallBack() != null) {
            parent.current(showParameter.getCloseCallBack().getPlugin()).closedCallBack(
                    new ClosedCallBackEvent(parent, showParameter.getCloseCallBack().getActionId(), returnData));
        }
    }

    /**
     * Empty in this stub, whereas the platform sends the actions queued on that view to its
     * client.
     */
    public void sendFormAction(IFormView view) {
    }

    /**
     * Empty here, as are the other loading calls below, while the platform shows a loading mask on
     * the client page.
     */
    public void showLoading(Object text) {
    }

    public void showLoading(Object text, int delay) {
    }

    public void hideLoading() {
    }

    public void hideLoading(boolean immediately) {
    }

    public void addClientCallBack(String name, int delay) { clientCallBacks.add(name); }

    /** Runner: fires the client callbacks registered so far (or the one named). */
    public void fireClientCallBack(String name) {
        List<String> names = name != null ? List.of(name) : new ArrayList<>(clientCallBacks);
        clientCallBacks.removeAll(names);
        for (String n : names) {
            getPlugins().forEach(p -> p.clientCallBack(new ClientCallBackEvent(this, n)));
        }
    }

    public void openUrl(String url) { print("open url: " + url); }
}
