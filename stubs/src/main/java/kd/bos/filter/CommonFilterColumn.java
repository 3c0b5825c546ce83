// Stand-in for the platform's CommonFilterColumn: a common filter field; plug-ins set its options.
package kd.bos.filter;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.field.ComboItem;

public class CommonFilterColumn extends FilterColumn {
    private List<ComboItem> comboItems = new ArrayList<>();

    public CommonFilterColumn(String fieldName) { super(fieldName); }

    public List<ComboItem> getComboItems() { return comboItems; }

    public void setComboItems(List<ComboItem> items) { comboItems = new ArrayList<>(items); }
}
