// Stand-in for the platform's ComboItem: one option of a combo field (caption and value).
package kd.bos.form.field;

import kd.bos.dataentity.entity.LocaleString;

public class ComboItem {
    private LocaleString caption;
    private String value;

    public ComboItem() {
    }

    public ComboItem(LocaleString caption, String value) {
        this.caption = caption;
        this.value = value;
    }

    public void setCaption(LocaleString caption) { this.caption = caption; }

    public String getValue() { return value; }

    public void setValue(String value) { this.value = value; }

    public String toString() { return value + "=" + caption; }
}
