// Stand-in for the platform's FilterContainer: the filter bar of a list; a filter field's picker
// (runner) asks the listeners first.
package kd.bos.filter;

import kd.bos.form.control.Control;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectListener;

public class FilterContainer extends Control {
    public void addBeforeF7SelectListener(BeforeFilterF7SelectListener l) { listen("f7", l); }

    /** Runner: the picker of a filter field is about to open; the listeners adjust `e`. */
    public void fireBeforeF7Select(BeforeFilterF7SelectEvent e) {
        for (BeforeFilterF7SelectListener l : this.<BeforeFilterF7SelectListener>listeners("f7")) {
            l.beforeF7Select(e);
        }
    }
}
