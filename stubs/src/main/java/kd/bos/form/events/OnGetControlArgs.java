// Stand-in for the host platform (kd.bos): a control being looked up; a plugin may supply it.
package kd.bos.form.events;

import java.util.EventObject;

public class OnGetControlArgs extends EventObject {
    public OnGetControlArgs(Object source) {
        super(source);
    }
}
