// Stand-in for the platform's RowClickEventListener: told when a grid or card row is clicked.
package kd.bos.form.control.events;

public interface RowClickEventListener {
    default void entryRowClick(RowClickEvent e) {}
}
