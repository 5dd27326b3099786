// Stand-in for the host platform (kd.bos): a record of named values; a reference holds the referenced record, an entry a collection of rows.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/**
 * Keeps values by name in an insertion-ordered map and adds every name passed to set to its type,
 * so set accepts any name, whereas the platform's DynamicObject only takes properties its type
 * declares.
 */
public class DynamicObject {
    private DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();

    public DynamicObject() {
        this(new DynamicObjectType(""));
    }

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    /** All values by property name, in insertion order (used by the stand-in itself). */
    public Map<String, Object> values() {
        return values;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public boolean containsProperty(String name) {
        return values.containsKey(name) || type.hasProperty(name);
    }

    public Object get(IDataEntityProperty property) {
        return get(property.getName());
    }

    /** A value by name; a dotted name not stored as such walks through referenced records. */
    public Object get(String name) {
        if (values.containsKey(name)) {
            return values.get(name);
        }
        int dot = name.indexOf('.');
        if (dot > 0) {
            Object head = values.get(name.substring(0, dot));
            if (head instanceof DynamicObject) {
                return ((DynamicObject) head).get(name.substring(dot + 1));
            }
        }
        if (!values.containsKey(name) && type.isEntry(name)) {
            DynamicObjectCollection rows = new DynamicObjectCollection(new DynamicObjectType(name));
            values.put(name, rows);
            return rows;
        }
        // A name that is neither stored nor an entry gives null in this stub, unlike the
        // platform's DynamicObject, which throws for a property its type lacks.
        return null;
    }

    public void set(String name, Object value) {
        if (value instanceof Integer || value instanceof Short) {
            value = ((Number) value).longValue();
        }
        values.put(name, value);
        type.addProperty(name);
    }

    public Object getPkValue() {
        return get("id");
    }

    public String getString(String name) {
        Object v = get(name);
        if (v == null) {
            return null;
        }
        if (v instanceof DynamicObject) {
            Object id = ((DynamicObject) v).getPkValue();
            return id == null ? null : id.toString();
        }
        if (v instanceof Date) {
            return new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) v);
        }
        if (v instanceof BigDecimal) {
            return ((BigDecimal) v).toPlainString();
        }
        if (v instanceof LocaleString) {
            return ((LocaleString) v).getLocaleValue_zh_CN();
        }
        return v.toString();
    }

    public long getLong(String name) {
        Object v = get(name);
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        if (v == null || "".equals(v)) {
            return 0L;
        }
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? 1L : 0L;
        }
        return new BigDecimal(v.toString().trim()).longValue();
    }

    public int getInt(String name) {
        return (int) getLong(name);
    }

    public boolean getBoolean(String name) {
        Object v = get(name);
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        return v != null && ("1".equals(v.toString()) || "true".equalsIgnoreCase(v.toString()));
    }

    public Date getDate(String name) {
        Object v = get(name);
        if (v == null || v instanceof Date) {
            return (Date) v;
        }
        return host.Values.toDate(v.toString());
    }

    public DynamicObject getDynamicObject(String name) {
        Object v = get(name);
        return v instanceof DynamicObject ? (DynamicObject) v : null;
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        Object v = get(name);
        if (v instanceof DynamicObjectCollection) {
            return (DynamicObjectCollection) v;
        }
        DynamicObjectCollection rows = new DynamicObjectCollection(new DynamicObjectType(name));
        values.put(name, rows);
        type.addEntry(name);
        return rows;
    }

    @Override
    public String toString() {
        return type.getName() + values;
    }
}
