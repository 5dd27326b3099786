// Stand-in for the host platform (kd.bos): one row of a DataSet.
package kd.bos.algo;

import java.math.BigDecimal;

public class Row {
    private final RowMeta meta;
    private final Object[] values;

    public Row(RowMeta meta, Object[] values) {
        this.meta = meta;
        this.values = values;
    }

    public Object get(String name) {
        int i = meta.indexOf(name);
        if (i < 0) {
            throw new IllegalArgumentException("no field " + name + " in the row");
        }
        return values[i];
    }

    public Object get(int index) {
        return values[index];
    }

    public String getString(String name) {
        Object v = get(name);
        return v == null ? null : host.Values.text(v);
    }

    public Integer getInteger(String name) {
        Object v = get(name);
        return v == null ? null : (v instanceof Number ? ((Number) v).intValue() : new BigDecimal(v.toString()).intValue());
    }

    public Long getLong(String name) {
        Object v = get(name);
        return v == null ? null : (v instanceof Number ? ((Number) v).longValue() : new BigDecimal(v.toString()).longValue());
    }

    public Object[] values() {
        return values;
    }
}
