// Stand-in for the host platform (kd.bos): an entry shown as cards; fields of one card row can be shown or hidden.
package kd.bos.form.cardentry;

import kd.bos.form.control.EntryGrid;
import kd.bos.mvc.form.FormView;

public class CardEntry extends EntryGrid {
    /** Shows or hides fields of one row; the view keeps it as "entry[row].field". */
    public void setChildVisible(Boolean visible, int row, String... keys) {
        for (String k : keys) {
            ((FormView) view).visibility().put(key + "[" + row + "]." + k, Boolean.TRUE.equals(visible));
        }
    }
}
