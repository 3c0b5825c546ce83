// Stand-in for the platform's ComboEdit: a combo field; plug-ins replace its options.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

public class ComboEdit extends FieldEdit {
    private List<ComboItem> comboItems = new ArrayList<>();

    public void setComboItems(List<ComboItem> items) {
        comboItems = new ArrayList<>(items);
        // This stub only keeps and prints the options, while the platform sends them to the
        // client's combo.
        kd.bos.mvc.form.FormView.print("combo " + key + " items " + comboItems);
    }

    public List<ComboItem> getComboItems() { return comboItems; }
}
