// Stand-in for the host platform (kd.bos): a countdown control reached zero.
package kd.bos.ext.form.control.events;

import java.util.EventObject;

public class CountDownEvent extends EventObject {
    public CountDownEvent(Object source) {
        super(source);
    }
}
