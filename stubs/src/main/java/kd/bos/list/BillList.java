// Stand-in for the platform's BillList: the row grid of a list view; keeps the selected rows.
package kd.bos.list;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.Control;
import kd.bos.form.events.SetFilterListener;
import kd.bos.mvc.list.ListView;

public class BillList extends Control {
    private final ListSelectedRowCollection selected = new ListSelectedRowCollection();
    private ListSelectedRow current;

    private ListView list() { return (ListView) view; }

    public String getBillFormId() { return list().getBillFormId(); }

    public ListSelectedRowCollection getSelectedRows() {
        ListSelectedRowCollection c = new ListSelectedRowCollection();
        c.addAll(selected);
        return c;
    }

    public ListSelectedRow getCurrentSelectedRowInfo() { return current; }

    public void clearSelection() {
        selected.clear();
        current = null;
    }

    public void selectAllRows() { select(list().getRows().stream().map(DynamicObject::getPkValue).toArray()); }

    /** Selects the shown rows with these pks (others are ignored); the last is the current row. */
    public void select(Object... pks) {
        clearSelection();
        List<String> wanted = new ArrayList<>();
        Arrays.stream(pks).forEach(p -> wanted.add(String.valueOf(p)));
        for (DynamicObject r : list().getRows()) {
            if (wanted.contains(String.valueOf(r.getPkValue()))) {
                ListSelectedRow s = new ListSelectedRow(r.getLong("id"));
                s.setBillNo(r.containsProperty("billno") ? r.getString("billno") : r.containsProperty("number") ? r.getString("number") : null);
                selected.add(s);
                current = s;
            }
        }
    }

    /** Keeps the selection of rows still shown after a refresh. */
    public void keepShown() { select(selected.getPrimaryKeyValues()); }

    public void refresh() { list().refresh(); }

    public void refreshData() { list().refresh(); }

    /** Clicks a list toolbar item bound to an operation: runs the operation. */
    public void itemClick(String itemKey, String operationKey) { view.invokeOperation(operationKey); }

    public void addSetFilterListener(SetFilterListener l) { listen("setfilter", l); }

    public List<SetFilterListener> getSetFilterListeners() { return listeners("setfilter"); }
}
