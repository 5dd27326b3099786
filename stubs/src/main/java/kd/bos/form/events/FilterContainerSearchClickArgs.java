// Stand-in for the host platform (kd.bos): the search button of a filter panel was pressed.
package kd.bos.form.events;

import java.util.EventObject;

public class FilterContainerSearchClickArgs extends EventObject {
    public FilterContainerSearchClickArgs(Object source) {
        super(source);
    }
}
