// Stand-in for the platform's BasedataEdit: a field referencing base data. The runner's F7 step
// asks the listeners (beforeF7Select) and returns the picker list's show parameter; a fuzzy
// search queries the referenced entity by number / name and lets the listeners trim the rows.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.field.events.BasedataFuzzySearchEvent;
import kd.bos.form.field.events.BasedataFuzzySearchListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class BasedataEdit extends FieldEdit {
    public void addBeforeF7SelectListener(BeforeF7SelectListener l) { listen("f7", l); }

    public void addBasedataFuzzySearchListener(BasedataFuzzySearchListener l) { listen("fuzzy", l); }

    /** The entity the field references (from its BasedataProp, or the model's type field of an ItemClassProp). */
    public String getBaseEntityId() {
        Object p = getProperty();
        if (p instanceof ItemClassProp) {
            return ((ItemClassProp) p).getBaseEntityId(getModel().getDataEntity());
        }
        return p instanceof BasedataProp ? ((BasedataProp) p).getBaseEntityId() : null;
    }

    /** Runner: the F7 button of `row`; null when a listener cancelled, else the picker to open. */
    public ListShowParameter fireBeforeF7Select(int row) {
        ListShowParameter p = ShowFormHelper.createShowListForm(getBaseEntityId(), false);
        BeforeF7SelectEvent e = new BeforeF7SelectEvent(this, getProperty(), row, p);
        for (BeforeF7SelectListener l : this.<BeforeF7SelectListener>listeners("f7")) {
            l.beforeF7Select(e);
            if (e.isCancel()) {
                return null;
            }
        }
        e.getCustomQFilters().forEach(p.getListFilterParameter()::setFilter);
        return p;
    }

    /** Runner: typed search `text`; the rows left after the listeners ran. */
    public List<Map<String, Object>> fireFuzzySearch(String text) {
        List<Map<String, Object>> rows = new ArrayList<>();
        QFilter f = new QFilter("number", "like", "%" + text + "%").or(new QFilter("name", "like", "%" + text + "%"));
        for (DynamicObject o : QueryServiceHelper.query(getBaseEntityId(), "id,number,name", new QFilter[] {f})) {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("id", o.get("id"));
            m.put("number", o.get("number"));
            m.put("name", o.get("name"));
            rows.add(m);
        }
        BasedataFuzzySearchEvent e = new BasedataFuzzySearchEvent(this, rows);
        for (BasedataFuzzySearchListener l : this.<BasedataFuzzySearchListener>listeners("fuzzy")) {
            l.handleData(e);
        }
        return e.getQueryData();
    }
}
