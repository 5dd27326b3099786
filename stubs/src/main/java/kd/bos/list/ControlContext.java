// Stand-in for the host platform (kd.bos): the state of a filter control.
package kd.bos.list;

import kd.bos.entity.filter.ControlFilters;

public class ControlContext {
    private ControlFilters controlFilters = new ControlFilters();

    public ControlFilters getControlFilters() {
        return controlFilters;
    }
}
