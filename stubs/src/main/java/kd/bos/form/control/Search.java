// Stand-in for the host platform (kd.bos): a search box; the text entered goes to its enter listeners.
package kd.bos.form.control;

import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;

public class Search extends Control {
    public void addEnterListener(SearchEnterListener listener) {
        listeners.add(listener);
    }

    /** A person enters text and presses enter. */
    public void enter(String text) {
        for (SearchEnterListener l : listeners(SearchEnterListener.class)) {
            l.search(new SearchEnterEvent(this, text));
        }
    }
}
