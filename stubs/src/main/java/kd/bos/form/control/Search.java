// Stand-in for the platform's Search control: a search box; Enter fires its listeners.
package kd.bos.form.control;

import java.util.EventObject;

public class Search extends Control {
    /** The text entered when Enter was pressed. */
    public static class SearchEnterEvent extends EventObject {
        private final String text;

        public SearchEnterEvent(Object source, String text) {
            super(source);
            this.text = text;
        }

        public String getText() { return text; }
    }

    public interface SearchEnterListener {
        void search(SearchEnterEvent e);
    }

    public void addEnterListener(SearchEnterListener l) { listen("enter", l); }

    /** Runner: `text` entered and Enter pressed. */
    public void fireEnter(String text) {
        for (SearchEnterListener l : this.<SearchEnterListener>listeners("enter")) {
            l.search(new SearchEnterEvent(this, text));
        }
    }
}
