// Stand-in for the platform's TreeEntryGrid: an entry grid shown as a tree; collapse state only.
package kd.bos.form.control;

public class TreeEntryGrid extends EntryGrid {
    private boolean collapse;
    private int[] collapsedRows = new int[0];

    public void setCollapse(boolean collapse) { this.collapse = collapse; }

    public void collapse(int[] rows) { collapsedRows = rows.clone(); }
}
