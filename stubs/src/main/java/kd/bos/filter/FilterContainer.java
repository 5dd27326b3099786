// Stand-in for the host platform (kd.bos): a filter container of a form: its common and fast fields come from the layout
// ("common" and "fast": [{fieldName, caption}]); it is set up after the form is bound, and a search hands its conditions on.
package kd.bos.filter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.AfterSearchClickListener;
import kd.bos.form.control.events.FilterContainerInitEvent;
import kd.bos.form.control.events.FilterContainerInitListener;
import kd.bos.form.control.events.SearchClickEvent;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;

public class FilterContainer extends Control {
    private String billFormId;
    private final List<FilterColumn> commonColumns = new ArrayList<>();
    private final List<FilterColumn> fastColumns = new ArrayList<>();

    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
    }

    public void setNeedShareScheme(boolean needShareScheme) {
        // the stand-in keeps no filter schemes to share
    }

    public void addFilterContainerInitListener(FilterContainerInitListener listener) {
        listeners.add(listener);
    }

    public void addAfterSearchClickListener(AfterSearchClickListener listener) {
        listeners.add(listener);
    }

    /** Sets the container up from its layout; the init listeners may change and add columns. */
    public void init() {
        JSONObject def = ((FormView) view).layout().getJSONObject("controls").getJSONObject(key);
        commonColumns.clear();
        fastColumns.clear();
        commonColumns.addAll(columns(def, "common"));
        fastColumns.addAll(columns(def, "fast"));
        FilterContainerInitEvent e = new FilterContainerInitEvent(this, commonColumns, new ArrayList<>(), fastColumns);
        for (FilterContainerInitListener l : listeners(FilterContainerInitListener.class)) {
            l.filterContainerInit(e);
        }
        List<String> shown = new ArrayList<>();
        for (FilterColumn c : fastColumns) {
            shown.add(c.getCaption().getLocaleValue_zh_CN() + " (fast)");
        }
        for (FilterColumn c : commonColumns) {
            int items = c instanceof CommonFilterColumn ? ((CommonFilterColumn) c).getComboItems().size() : 0;
            shown.add(c.getCaption().getLocaleValue_zh_CN() + (items > 0 ? " (" + items + " items)" : ""));
        }
        host.Host.say("filter " + key + ": " + String.join(", ", shown));
    }

    private static List<FilterColumn> columns(JSONObject def, String kind) {
        List<FilterColumn> list = new ArrayList<>();
        for (Object o : host.Layout.array(def, kind)) {
            JSONObject c = (JSONObject) o;
            CommonFilterColumn column = new CommonFilterColumn();
            column.setFieldName(c.getString("fieldName"));
            column.setKey(c.getString("fieldName"));
            column.setCaption(new LocaleString(c.getString("caption")));
            list.add(column);
        }
        return list;
    }

    /**
     * A search: a condition per field with values (one value "=", several "in"; a number is an id), and the fast
     * search text as an "ftlike" condition on the fast fields.
     */
    public void search(Map<String, Object> values, String fastText) {
        Map<String, QFilter> filters = new java.util.LinkedHashMap<>();
        for (Map.Entry<String, Object> e : values.entrySet()) {
            Object v = e.getValue() instanceof Integer ? Long.valueOf((Integer) e.getValue()) : e.getValue();
            if (v instanceof List) {
                List<Object> list = new ArrayList<>();
                for (Object item : (List<?>) v) {
                    list.add(item instanceof Integer ? Long.valueOf((Integer) item) : item);
                }
                v = list;
            }
            filters.put(e.getKey(), new QFilter(e.getKey(), v instanceof List ? "in" : "=", v));
        }
        List<QFilter> fast = new ArrayList<>();
        if (fastText != null && !fastText.isEmpty()) {
            List<String> fields = new ArrayList<>();
            fastColumns.forEach(c -> fields.add(c.getFieldName()));
            fast.add(new QFilter(String.join(",", fields), "ftlike", fastText));
        }
        SearchClickEvent e = new SearchClickEvent(this, filters, fast);
        for (AfterSearchClickListener l : listeners(AfterSearchClickListener.class)) {
            l.click(e);
        }
    }
}
