// Stand-in for the platform's EntryGrid: the grid of an entry (key = entry name). It keeps the
// selected rows and focus row, and fires hyperlink, row click and cell rendering listeners.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.report.CellStyle;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.FieldEdit;

public class EntryGrid extends Control {
    private int[] selectRows = new int[0];
    private final EntryState entryState = new EntryState();
    private final List<CellStyle> cellStyles = new ArrayList<>();

    /** The grid's focus row. */
    public static class EntryState {
        private int focusRow = -1;

        public int getFocusRow() { return focusRow; }

        public void setFocusRow(int focusRow) { this.focusRow = focusRow; }
    }

    public interface PackageDataListener {
        void packageData(PackageDataEvent e);
    }

    public String getEntryKey() { return key; }

    public EntryState getEntryState() { return entryState; }

    public int[] getSelectRows() { return selectRows.clone(); }

    /** Runner: selects rows; the first becomes the focus and current row. */
    public void selectRows(int... rows) {
        selectRows = rows.clone();
        if (rows.length > 0) {
            entryState.setFocusRow(rows[0]);
            getModel().setEntryCurrentRowIndex(key, rows[0]);
        }
    }

    public void setCellStyle(List<CellStyle> styles) {
        cellStyles.addAll(styles);
        styles.forEach(st -> kd.bos.mvc.form.FormView.print("cell style " + key + st));
    }

    public void addHyperClickListener(HyperLinkClickListener l) { listen("hyperlink", l); }

    public void addRowClickListener(RowClickEventListener l) { listen("rowclick", l); }

    public void addPackageDataListener(PackageDataListener l) { listen("package", l); }

    /** Runner: a click on the hyperlink of `fieldName` in `row`. */
    public void fireHyperLinkClick(String fieldName, int row) {
        selectRows(row);
        for (HyperLinkClickListener l : this.<HyperLinkClickListener>listeners("hyperlink")) {
            l.hyperLinkClick(new HyperLinkClickEvent(this, fieldName, row));
        }
    }

    /** A click on row `row` (also the runner's row click). */
    public void entryRowClick(int row) {
        selectRows(row);
        for (RowClickEventListener l : this.<RowClickEventListener>listeners("rowclick")) {
            l.entryRowClick(new RowClickEvent(this, row));
        }
    }

    /** Runner: the text shown in a cell, after the cell rendering listeners ran. */
    public Object renderCell(FieldEdit column, DynamicObject row, Object value) {
        PackageDataEvent e = new PackageDataEvent(column, row, value);
        for (PackageDataListener l : this.<PackageDataListener>listeners("package")) {
            l.packageData(e);
        }
        return e.getFormatValue();
    }
}
