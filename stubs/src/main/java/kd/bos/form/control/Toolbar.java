// Stand-in for the host platform (kd.bos): a toolbar; its items' clicks go to the listeners registered here.
package kd.bos.form.control;

import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.control.events.UploadListener;

public class Toolbar extends Control {
    public void addItemClickListener(ItemClickListener listener) {
        listeners.add(listener);
    }

    public void addUploadListener(UploadListener listener) {
        listeners.add(listener);
    }
}
