// Stand-in for the host platform (kd.bos): the report's quick search: maps of "FieldName" and "Value" lists.
package kd.bos.entity.report;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class FastFilter {
    private final List<Map<String, List<Object>>> fastFilter = new ArrayList<>();

    public List<Map<String, List<Object>>> getFastFilter() {
        return fastFilter;
    }
}
