// Stand-in for the platform's CardEntry: an entry shown as cards; keeps the selected card and
// per-row visibility / enablement of the card's child controls.
package kd.bos.form.cardentry;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.form.control.EntryGrid;

public class CardEntry extends EntryGrid {
    private final Map<String, Boolean> childState = new LinkedHashMap<>();

    public void selectCard(int row) { selectRows(row); }

    public void setChildVisible(boolean visible, int row, String... keys) {
        for (String k : keys) {
            childState.put("visible:" + row + ":" + k, visible);
        }
    }

    public void setChildEnable(boolean enable, int row, String... keys) {
        for (String k : keys) {
            childState.put("enable:" + row + ":" + k, enable);
        }
    }
}
