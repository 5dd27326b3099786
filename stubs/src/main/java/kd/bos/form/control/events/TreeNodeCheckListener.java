// Stand-in for the host platform (kd.bos): hears ticks on tree nodes.
package kd.bos.form.control.events;

import java.util.EventListener;

public interface TreeNodeCheckListener extends EventListener {
    default void treeNodeCheck(TreeNodeCheckEvent evt) {
    }
}
