// Stand-in for the host platform (kd.bos): a filter condition; it prints as the SQL text that DataSets and queries run.
package kd.bos.orm.query;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public class QFilter implements Serializable {
    private static final long serialVersionUID = 1L;
    private String property;
    private final String cp;
    private Object value;
    private final List<QFilterNest> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp;
        this.value = value;
    }

    public String getProperty() {
        return property;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    public void __setProperty(String property) {
        this.property = property;
    }

    public void __setValue(Object value) {
        this.value = value;
    }

    public QFilter and(QFilter other) {
        nests.add(new QFilterNest("AND", other));
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter other) {
        nests.add(new QFilterNest("OR", other));
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public List<QFilterNest> getNests(boolean deep) {
        return nests;
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    @Override
    public String toString() {
        String text = condition();
        for (QFilterNest nest : nests) {
            text = "(" + text + " " + nest.op + " " + nest.filter + ")";
        }
        return text;
    }

    private String condition() {
        String op = cp == null ? "=" : cp.trim().toLowerCase();
        switch (op) {
            case "in":
            case "not in": {
                List<Object> list = list(value);
                if (list.isEmpty()) {
                    return "in".equals(op) ? "1 = 0" : "1 = 1";
                }
                StringBuilder sb = new StringBuilder();
                for (Object v : list) {
                    sb.append(sb.length() == 0 ? "" : ", ").append(literal(v));
                }
                return property + " " + op.toUpperCase() + " (" + sb + ")";
            }
            case "is null":
            case "is not null":
                return property + " " + op.toUpperCase();
            case "ftlike":
                return fullText();
            case "like":
            case "not like":
                return property + " " + op.toUpperCase() + " " + literal(value);
            case "=":
                if (value == null) {
                    return property + " IS NULL";
                }
                return property + " = " + literal(value);
            case "!=":
            case "<>":
                if (value == null) {
                    return property + " IS NOT NULL";
                }
                return property + " <> " + literal(value);
            default:
                return property + " " + cp.trim() + " " + literal(value);
        }
    }

    /** "f1,f2#v1\bv2" on property "1" matches rows where any field contains any value; otherwise the property contains the value. */
    private String fullText() {
        String text = value == null ? "" : value.toString();
        List<String> fields;
        String values;
        if ("1".equals(property) && text.contains("#")) {
            fields = Arrays.asList(text.substring(0, text.indexOf('#')).split(","));
            values = text.substring(text.indexOf('#') + 1);
        } else {
            fields = Arrays.asList(property.split(","));
            values = text;
        }
        StringBuilder sb = new StringBuilder();
        for (String v : values.split("\b")) {
            for (String f : fields) {
                sb.append(sb.length() == 0 ? "" : " OR ").append(f.trim()).append(" LIKE ").append(literal("%" + v + "%"));
            }
        }
        return "(" + sb + ")";
    }

    private static List<Object> list(Object value) {
        List<Object> list = new ArrayList<>();
        if (value instanceof Collection) {
            list.addAll((Collection<?>) value);
        } else if (value instanceof Object[]) {
            list.addAll(Arrays.asList((Object[]) value));
        } else if (value instanceof long[]) {
            for (long l : (long[]) value) {
                list.add(l);
            }
        } else if (value != null) {
            list.add(value);
        }
        return list;
    }

    private static String literal(Object v) {
        if (v == null) {
            return "NULL";
        }
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        if (v instanceof Number) {
            return v.toString();
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? "TRUE" : "FALSE";
        }
        if (v instanceof Date) {
            return "'" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) v) + "'";
        }
        if (v instanceof Collection || v instanceof Object[]) {
            StringBuilder sb = new StringBuilder();
            for (Object item : list(v)) {
                sb.append(sb.length() == 0 ? "" : ", ").append(literal(item));
            }
            return "(" + sb + ")";
        }
        return "'" + v.toString().replace("'", "''") + "'";
    }

    /** A nested condition joined to its filter by AND or OR. */
    public static class QFilterNest implements Serializable {
        private static final long serialVersionUID = 1L;
        private final String op;
        private final QFilter filter;

        public QFilterNest(String op, QFilter filter) {
            this.op = op;
            this.filter = filter;
        }

        public QFilter getFilter() {
            return filter;
        }

        public String getOp() {
            return op;
        }
    }
}
