// Stand-in for the host platform (kd.bos): hears clicks on buttons and similar controls.
package kd.bos.form.control.events;

import java.util.EventListener;
import java.util.EventObject;

public interface ClickListener extends EventListener {
    default void click(EventObject evt) {
    }
}
