// Stand-in for the host platform (kd.bos): the saved values of a filter panel; serialized as {"fast":{name:[values]},"other":{name:[values]}}.
package kd.bos.filter;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

public class FilterContainerFilterValues {
    private Map<String, List<Object>> fastFilterValues;
    private Map<String, List<Object>> otherFilterValues;

    public FilterContainerFilterValues() {
    }

    public FilterContainerFilterValues(Map<String, List<Object>> fast, Map<String, List<Object>> other) {
        this.fastFilterValues = fast;
        this.otherFilterValues = other;
    }

    public Map<String, List<Object>> getFastFilterValues() {
        return fastFilterValues;
    }

    public Map<String, List<Object>> getOtherFilterValues() {
        return otherFilterValues;
    }

    public String serialize() {
        JSONObject o = new JSONObject(true);
        o.put("fast", fastFilterValues);
        o.put("other", otherFilterValues);
        return o.toJSONString();
    }

    @SuppressWarnings("unchecked")
    public static FilterContainerFilterValues deSerialize(String text) {
        JSONObject o = JSON.parseObject(text);
        Map<String, List<Object>> fast = o.containsKey("fast") ? new LinkedHashMap<>((Map) o.getJSONObject("fast")) : null;
        Map<String, List<Object>> other = o.containsKey("other") ? new LinkedHashMap<>((Map) o.getJSONObject("other")) : null;
        return new FilterContainerFilterValues(fast, other);
    }
}
