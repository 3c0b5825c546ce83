// Stand-in for the platform's Control: a control of an open form, made from the form's metadata
// (see kd.bos.form.FormMetadataCache); it keeps its listeners, which the runner's steps fire.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.plugin.IFormPlugin;

public class Control {
    protected String key;
    protected IFormView view;
    private final Map<String, List<Object>> listeners = new LinkedHashMap<>();

    public String getKey() { return key; }

    public void setKey(String key) { this.key = key; }

    public IFormView getView() { return view; }

    public void setView(IFormView view) { this.view = view; }

    public IDataModel getModel() { return view.getModel(); }

    protected void listen(String kind, Object listener) {
        List<Object> l = listeners.computeIfAbsent(kind, k -> new ArrayList<>());
        if (!l.contains(listener)) {
            l.add(listener);
        }
    }

    /** Drops every listener (a new request's plug-ins register theirs again). */
    public void clearListeners() { listeners.clear(); }

    /** The listeners registered under `kind` (a copy). */
    @SuppressWarnings("unchecked")
    protected <T> List<T> listeners(String kind) {
        return new ArrayList<>((List<T>) listeners.getOrDefault(kind, new ArrayList<>()));
    }

    public void addClickListener(IFormPlugin plugin) { listen("click", plugin); }

    public void addItemClickListener(IFormPlugin plugin) { listen("item", plugin); }

    /** Runner: a click on this control. */
    public void fireClick() {
        for (IFormPlugin p : this.<IFormPlugin>listeners("click")) {
            p.click(new EventObject(this));
        }
    }

    /** Runner: a click on item `itemKey` of this toolbar; false when a listener cancelled it. */
    public boolean fireItemClick(String itemKey, String operationKey) {
        List<IFormPlugin> ls = listeners("item");
        for (IFormPlugin p : ls) {
            BeforeItemClickEvent e = new BeforeItemClickEvent(this, itemKey, operationKey);
            p.beforeItemClick(e);
            if (e.isCancel()) {
                return false;
            }
        }
        for (IFormPlugin p : ls) {
            p.itemClick(new ItemClickEvent(this, itemKey, operationKey));
        }
        return true;
    }
}
