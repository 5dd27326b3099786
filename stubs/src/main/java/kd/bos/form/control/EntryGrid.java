// Stand-in for the host platform (kd.bos): the grid of an entry of the form's model; hyperlink clicks go to its listeners.
package kd.bos.form.control;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.events.HyperLinkClickListener;

public class EntryGrid extends Control {
    public void addHyperClickListener(HyperLinkClickListener listener) {
        listeners.add(listener);
    }

    /** The rows of the entry as the grid shows them, each with its "seq" (counted from 1). */
    public EntryData getEntryData() {
        DynamicObjectCollection rows = view.getModel().getDataEntity().getDynamicObjectCollection(key);
        DynamicObject[] data = new DynamicObject[rows.size()];
        for (int i = 0; i < data.length; i++) {
            data[i] = host.Values.copy(rows.get(i));
            data[i].set("seq", i + 1);
        }
        return new EntryData(data);
    }

    /** The rows a grid holds. */
    public static class EntryData {
        private final DynamicObject[] rows;

        public EntryData(DynamicObject[] rows) {
            this.rows = rows;
        }

        public DynamicObject[] getDataEntitys() {
            return rows;
        }
    }
}
