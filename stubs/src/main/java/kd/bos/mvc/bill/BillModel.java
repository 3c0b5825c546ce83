// Stand-in for the platform's BillModel: the model of a form. It holds one data object of the
// form's entity type (kd.bos.entity.EntityMetadataCache); a key names a header field or a field
// of an entry (found from the type; a field not declared anywhere is taken as a header field,
// or, with a row, as a field of "entryentity"). setValue outside beginInit/endInit prints
// "set key = value" and fires propertyChanged on the form's plug-ins when the value changed.
package kd.bos.mvc.bill;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.mvc.form.FormView;

public class BillModel implements IDataModel {
    private final FormView view;
    private final MainEntityType type;
    private DynamicObject dataEntity;
    private final Map<String, Integer> currentRows = new HashMap<>();
    private int initDepth;
    private boolean creating;
    private boolean dataChanged;

    public BillModel(FormView view, MainEntityType type) {
        this.view = view;
        this.type = type;
        this.dataEntity = new DynamicObject(type);
    }

    public MainEntityType getDataEntityType() { return type; }

    public DynamicObject getDataEntity() { return dataEntity; }

    /**
     * includeEntry is ignored in this stub, since the entries always sit in the one data object,
     * while the platform adds the entry rows to the result only when includeEntry is true.
     */
    public DynamicObject getDataEntity(boolean includeEntry) { return dataEntity; }

    public void setDataEntity(DynamicObject dataEntity) {
        this.dataEntity = dataEntity;
        currentRows.clear();
    }

    /** The entry holding field `key`, or null for a header field. */
    public String entryOf(String key) {
        if (type.getProperty(key) != null) {
            return null;
        }
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof DynamicCollectionProperty && ((DynamicCollectionProperty) p).getItemType().getProperty(key) != null) {
                return p.getName();
            }
            // "<ref>_id" of an entry's reference field reads that entry's row (its id)
            if (p instanceof DynamicCollectionProperty && key.endsWith("_id") && ((DynamicCollectionProperty) p).getItemType()
                    .getProperty(key.substring(0, key.length() - 3)) instanceof kd.bos.entity.property.BasedataProp) {
                return p.getName();
            }
        }
        return null;
    }

    public IDataEntityProperty getProperty(String key) {
        String entry = entryOf(key);
        DynamicObjectType t = entry == null ? type : ((DynamicCollectionProperty) type.getProperty(entry)).getItemType();
        return t.getProperty(key) != null ? t.getProperty(key) : t.ensureProperty(key, null);
    }

    private DynamicObject target(String key, int row) {
        String entry = entryOf(key);
        if (entry == null && row >= 0 && type.getProperty(key) == null) {
            entry = "entryentity";
        }
        if (entry == null) {
            return dataEntity;
        }
        int r = row < 0 ? getEntryCurrentRowIndex(entry) : row;
        DynamicObjectCollection rows = getEntryEntity(entry);
        return r >= 0 && r < rows.size() ? rows.get(r) : null;
    }

    public Object getValue(String key) { return getValue(key, -1); }

    public Object getValue(String key, int row) {
        DynamicObject t = target(key, row);
        return t == null ? null : t.get(key);
    }

    public void setValue(String key, Object value) { setValue(key, value, -1); }

    public void setValue(String key, Object value, int row) {
        DynamicObject t = target(key, row);
        if (t == null) {
            throw new IndexOutOfBoundsException("no row " + row + " for field " + key);
        }
        Object old = t.get(key);
        t.set(key, value);
        Object now = t.get(key);
        dataChanged = true;
        if (initDepth > 0) {
            return;
        }
        FormView.print("set " + key + (row >= 0 ? "[" + row + "]" : "") + " = " + FormView.show(now));
        if (!creating && !Objects.equals(FormView.show(old), FormView.show(now))) {
            PropertyChangedArgs e = new PropertyChangedArgs(getProperty(key),
                    new ChangeData[] {new ChangeData(Math.max(row, t == dataEntity ? 0 : rowOf(t)), t, old, now)});
            for (IFormPlugin p : view.getPlugins()) {
                p.propertyChanged(e);
            }
        }
    }

    private int rowOf(DynamicObject row) {
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof DynamicCollectionProperty) {
                int i = dataEntity.getDynamicObjectCollection(p.getName()).indexOf(row);
                if (i >= 0) {
                    return i;
                }
            }
        }
        return 0;
    }

    public DynamicObjectCollection getEntryEntity(String entryKey) { return dataEntity.getDynamicObjectCollection(entryKey); }

    public DynamicObject getEntryRowEntity(String entryKey, int row) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        return row >= 0 && row < rows.size() ? rows.get(row) : null;
    }

    public int getEntryRowCount(String entryKey) { return getEntryEntity(entryKey).size(); }

    public int getEntryCurrentRowIndex(String entryKey) {
        int n = getEntryRowCount(entryKey);
        int r = currentRows.getOrDefault(entryKey, 0);
        return n == 0 ? -1 : Math.min(r, n - 1);
    }

    public void setEntryCurrentRowIndex(String entryKey, int row) { currentRows.put(entryKey, row); }

    public int createNewEntryRow(String entryKey) { return createNewEntryRow(entryKey, null); }

    /** Appends `row` (a new row when null) to the entry; returns its index. */
    public int createNewEntryRow(String entryKey, DynamicObject row) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        if (row == null) {
            rows.addNew();
        } else {
            rows.add(row);
        }
        DynamicObject added = rows.get(rows.size() - 1);
        if (added.getDataEntityType().getProperty("seq") != null && !added.isValueSet("seq")) {
            added.set("seq", rows.size());  // entry rows number themselves from 1, as the store does on save
        }
        dataChanged = true;
        currentRows.put(entryKey, rows.size() - 1);
        return rows.size() - 1;
    }

    public int[] batchCreateNewEntryRow(String entryKey, int count) {
        int[] rows = new int[Math.max(count, 0)];
        for (int i = 0; i < rows.length; i++) {
            rows[i] = createNewEntryRow(entryKey);
        }
        return rows;
    }

    public void deleteEntryRow(String entryKey, int row) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        if (row >= 0 && row < rows.size()) {
            rows.remove(row);
            dataChanged = true;
        }
    }

    public void deleteEntryData(String entryKey) {
        getEntryEntity(entryKey).clear();
        currentRows.remove(entryKey);
        dataChanged = true;
    }

    /** Removes, from every entry, the rows where no value was set. */
    public void clearNoDataRow() {
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof DynamicCollectionProperty) {
                getEntryEntity(p.getName()).removeIf(r -> r.getStoredValues().values().stream().allMatch(v -> v == null || "".equals(v)));
            }
        }
    }

    /** While new data is created (afterCreateNewData), values set are shown but fire no propertyChanged. */
    public void setCreating(boolean creating) { this.creating = creating; }

    public void beginInit() { initDepth++; }

    public void endInit() { initDepth = Math.max(0, initDepth - 1); }

    public void setDataChanged(boolean changed) { dataChanged = changed; }

    public boolean isDataChanged() { return dataChanged; }
}
