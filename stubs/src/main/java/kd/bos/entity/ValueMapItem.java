// Stand-in for the platform's ValueMapItem: one item (value and caption) of a combo field.
package kd.bos.entity;

import kd.bos.dataentity.entity.LocaleString;

public class ValueMapItem {
    private String value;
    private LocaleString name;

    public ValueMapItem() {
    }

    public ValueMapItem(String imageKey, String value, LocaleString name) {
        this.value = value;
        this.name = name;
    }

    public String getValue() { return value; }

    public void setValue(String value) { this.value = value; }

    public LocaleString getName() { return name; }

    public void setName(LocaleString name) { this.name = name; }
}
