// Stand-in for the host platform (kd.bos): hears clicks on grid rows.
package kd.bos.form.control.events;

import java.util.EventListener;

public interface RowClickEventListener extends EventListener {
}
