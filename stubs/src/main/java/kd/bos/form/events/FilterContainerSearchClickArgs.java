// Stand-in for the host platform (kd.bos): the search button of a filter panel was pressed.
package kd.bos.form.events;

import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class FilterContainerSearchClickArgs extends EventObject {
    private final Map<String, List<Object>> currentCommonFilter = new LinkedHashMap<>();
    private final Map<String, List<Object>> fastFilterValues = new LinkedHashMap<>();

    public FilterContainerSearchClickArgs(Object source) {
        super(source);
    }

    /** The common filter values of the panel, by field name. */
    public Map<String, List<Object>> getCurrentCommonFilter() {
        return currentCommonFilter;
    }

    /** The quick search values, by field name. */
    public Map<String, List<Object>> getFastFilterValues() {
        return fastFilterValues;
    }
}
