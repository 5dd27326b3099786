// Stand-in for the host platform (kd.bos): hears clicks on toolbar items.
package kd.bos.form.control.events;

import java.util.EventListener;

public interface ItemClickListener extends EventListener {
    default void itemClick(ItemClickEvent evt) {
    }
}
