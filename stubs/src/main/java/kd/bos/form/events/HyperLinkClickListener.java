// Stand-in for the host platform (kd.bos): hears clicks on hyperlink cells.
package kd.bos.form.events;

import java.util.EventListener;

public interface HyperLinkClickListener extends EventListener {
    default void hyperLinkClick(HyperLinkClickEvent evt) {
    }
}
