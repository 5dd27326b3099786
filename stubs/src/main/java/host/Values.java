// Stand-in for the host platform: conversions between data-file JSON, stored values and shown text.
package host;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import org.apache.commons.lang3.time.DateUtils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/**
 * Converts between data-file JSON, the values the in-memory store keeps and shown text: JSON
 * integers become longs, texts shaped as yyyy-MM-dd with an optional time become dates, and key
 * compares ids and values numerically when they are numbers or numeric text (both 7 and "7.00"
 * give "7") and as text otherwise.
 */
public final class Values {
    private static final String[] DATE_FORMATS = {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd", "yyyy-MM"};

    private Values() {
    }

    /** A date from "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd" or "yyyy-MM"; null when it is none of them. */
    public static Date toDate(String text) {
        if (text == null) {
            return null;
        }
        String t = text.trim();
        for (String f : DATE_FORMATS) {
            if (t.length() == f.length()) {
                try {
                    SimpleDateFormat format = new SimpleDateFormat(f);
                    format.setLenient(false);
                    return format.parse(t);
                } catch (ParseException e) {
                    // try the next pattern
                }
            }
        }
        return null;
    }

    /** The end of a date range as the filter panel hands it on to a {@code <} condition: the day after the chosen last day. */
    public static Object rangeEnd(Object to) {
        return to instanceof Date ? DateUtils.addDays(DateUtils.truncate((Date) to, Calendar.DATE), 1) : to;
    }

    /** A data-file value as the store keeps it: records for objects, entries for arrays of objects, dates for date texts. */
    public static Object fromJson(Object v, String name) {
        if (v instanceof JSONObject) {
            DynamicObject o = new DynamicObject(new DynamicObjectType(name));
            for (Map.Entry<String, Object> e : ((JSONObject) v).entrySet()) {
                Object value = fromJson(e.getValue(), e.getKey());
                if (value instanceof DynamicObjectCollection) {
                    o.getDataEntityType().addEntry(e.getKey());
                }
                o.set(e.getKey(), value);
            }
            return o;
        }
        if (v instanceof JSONArray) {
            JSONArray a = (JSONArray) v;
            if (a.isEmpty() || a.get(0) instanceof JSONObject) {
                DynamicObjectCollection rows = new DynamicObjectCollection(new DynamicObjectType(name));
                for (Object item : a) {
                    rows.add((DynamicObject) fromJson(item, name));
                }
                return rows;
            }
            List<Object> list = new ArrayList<>();
            for (Object item : a) {
                list.add(fromJson(item, name));
            }
            return list;
        }
        if (v instanceof Integer || v instanceof Short) {
            return ((Number) v).longValue();
        }
        if (v instanceof String && ((String) v).matches("\\d{4}-\\d{2}-\\d{2}( \\d{2}:\\d{2}:\\d{2})?")) {
            Date d = toDate((String) v);
            return d == null ? v : d;
        }
        return v;
    }

    /** A stored value in JSON form, for printing and for copies. */
    public static Object toJson(Object v) {
        if (v instanceof DynamicObject) {
            JSONObject o = new JSONObject(true);
            for (Map.Entry<String, Object> e : ((DynamicObject) v).values().entrySet()) {
                o.put(e.getKey(), toJson(e.getValue()));
            }
            return o;
        }
        if (v instanceof Map) {
            JSONObject o = new JSONObject(true);
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                o.put(String.valueOf(e.getKey()), toJson(e.getValue()));
            }
            return o;
        }
        if (v instanceof Collection) {
            JSONArray a = new JSONArray();
            for (Object item : (Collection<?>) v) {
                a.add(toJson(item));
            }
            return a;
        }
        if (v instanceof Object[]) {
            JSONArray a = new JSONArray();
            for (Object item : (Object[]) v) {
                a.add(toJson(item));
            }
            return a;
        }
        if (v instanceof Date) {
            return text(v);
        }
        return v;
    }

    /** The text a person sees for a value. */
    public static String text(Object v) {
        if (v == null) {
            return "";
        }
        if (v instanceof Date) {
            String s = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) v);
            return s.endsWith(" 00:00:00") ? s.substring(0, 10) : s;
        }
        if (v instanceof BigDecimal) {
            return ((BigDecimal) v).stripTrailingZeros().toPlainString();
        }
        if (v instanceof DynamicObject) {
            DynamicObject o = (DynamicObject) v;
            Object name = o.values().containsKey("name") ? o.get("name") : o.getPkValue();
            return text(name);
        }
        if (v instanceof Object[] || v instanceof Collection) {
            return toJson(v).toString();
        }
        return v.toString();
    }

    /** A deep copy of a record, so that changes reach the store only through a save. */
    public static DynamicObject copy(DynamicObject source) {
        DynamicObject o = new DynamicObject(new DynamicObjectType(source.getDataEntityType().getName()));
        for (Map.Entry<String, Object> e : source.values().entrySet()) {
            o.set(e.getKey(), copyValue(e.getValue(), o, e.getKey()));
        }
        return o;
    }

    private static Object copyValue(Object v, DynamicObject owner, String name) {
        if (v instanceof DynamicObjectCollection) {
            owner.getDataEntityType().addEntry(name);
            DynamicObjectCollection rows = new DynamicObjectCollection(((DynamicObjectCollection) v).getDynamicObjectType());
            for (DynamicObject row : (DynamicObjectCollection) v) {
                rows.add(copy(row));
            }
            return rows;
        }
        if (v instanceof DynamicObject) {
            return copy((DynamicObject) v);
        }
        if (v instanceof Date) {
            return new Date(((Date) v).getTime());
        }
        return v;
    }

    /** Values compared as the database would: numbers by value, the rest by text. */
    public static Object key(Object v) {
        if (v == null) {
            return null;
        }
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        if (v instanceof Number) {
            return new BigDecimal(v.toString()).stripTrailingZeros().toPlainString();
        }
        if (v instanceof Date) {
            return ((Date) v).getTime();
        }
        String s = v.toString();
        return s.matches("-?\\d+(\\.\\d+)?") ? new BigDecimal(s).stripTrailingZeros().toPlainString() : s;
    }
}
