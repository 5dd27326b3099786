// Stand-in for the host platform (kd.bos): a search in a filter container: the conditions of its fields and of its fast search.
package kd.bos.form.control.events;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.orm.query.QFilter;

public class SearchClickEvent extends EventObject {
    private final Map<String, QFilter> filters;
    private final List<QFilter> fastFilters;

    public SearchClickEvent(Object source, Map<String, QFilter> filters, List<QFilter> fastFilters) {
        super(source);
        this.filters = filters;
        this.fastFilters = fastFilters;
    }

    /** The condition on a field, or null when the field has no value. */
    public QFilter getQFilter(String fieldName) {
        return filters.get(fieldName);
    }

    public List<QFilter> getFastQFilters() {
        return fastFilters;
    }
}
