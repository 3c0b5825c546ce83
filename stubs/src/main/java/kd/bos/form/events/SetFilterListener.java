// Stand-in for the platform's SetFilterListener: told before a list control queries its rows.
package kd.bos.form.events;

public interface SetFilterListener {
    void setFilter(SetFilterEvent e);
}
