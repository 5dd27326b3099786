// Stand-in for the host platform (kd.bos): filter values by field name, from the fast and the other filter values.
package kd.bos.entity.filter;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ControlFilters {
    private final Map<String, ControlFilter> filters = new LinkedHashMap<>();

    public ControlFilters() {
    }

    @SuppressWarnings("unchecked")
    public ControlFilters(Object fastFilterValues, Object otherFilterValues) {
        for (Object source : new Object[]{fastFilterValues, otherFilterValues}) {
            if (source instanceof Map) {
                for (Map.Entry<String, Object> e : ((Map<String, Object>) source).entrySet()) {
                    Object v = e.getValue();
                    filters.put(e.getKey(), new ControlFilter(v instanceof List ? (List<Object>) v : java.util.Collections.singletonList(v)));
                }
            }
        }
    }

    public List<Object> getFilter(String name) {
        ControlFilter f = filters.get(name);
        return f == null ? null : f.getValue();
    }

    public Map<String, ControlFilter> getFilters() {
        return filters;
    }
}
