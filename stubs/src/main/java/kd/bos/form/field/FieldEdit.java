// Stand-in for the platform's FieldEdit: the edit control of a field of the form's entity
// (key = field name; entry key = the entry holding it, "" for a header field).
package kd.bos.form.field;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.form.control.Control;

public class FieldEdit extends Control {
    private String entryKey = "";
    private boolean mustInput;

    public String getFieldKey() { return key; }

    public String getEntryKey() { return entryKey; }

    public void setEntryKey(String entryKey) { this.entryKey = entryKey == null ? "" : entryKey; }

    public IDataEntityProperty getProperty() { return getModel().getProperty(key); }

    /**
     * Only stored in this stub; the platform marks the field required.
     */
    public void setMustInput(boolean mustInput) { this.mustInput = mustInput; }
}
