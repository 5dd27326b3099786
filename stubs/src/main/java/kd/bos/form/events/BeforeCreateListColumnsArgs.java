// Stand-in for the host platform (kd.bos): the columns of a list are about to be created.
package kd.bos.form.events;

import java.util.EventObject;

public class BeforeCreateListColumnsArgs extends EventObject {
    public BeforeCreateListColumnsArgs(Object source) {
        super(source);
    }
}
