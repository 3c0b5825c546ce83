// Stand-in for the platform's Tab container: the current tab page; selecting one (runner) fires
// the tab select listeners.
package kd.bos.form.container;

import kd.bos.form.control.Control;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;

public class Tab extends Control {
    private String currentTab;

    public void addTabSelectListener(TabSelectListener l) { listen("tab", l); }

    public String getCurrentTab() { return currentTab; }

    /** The tab page shown first (metadata "current" of the tab control). */
    public void setCurrentTab(String tabKey) { currentTab = tabKey; }

    /** Runner: tab page `tabKey` selected. */
    public void fireTabSelected(String tabKey) {
        currentTab = tabKey;
        for (TabSelectListener l : this.<TabSelectListener>listeners("tab")) {
            l.tabSelected(new TabSelectEvent(this, tabKey));
        }
    }
}
