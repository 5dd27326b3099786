// Stand-in for the host platform: the DataSet kept in memory; expressions run in H2, joins and groupings in Java.
package host;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.JoinDataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;

public class MemDataSet implements DataSet {
    private final RowMeta meta;
    private final List<Object[]> rows;

    public MemDataSet(RowMeta meta, List<Object[]> rows) {
        this.meta = meta;
        this.rows = new ArrayList<>(rows);
    }

    public List<Object[]> rows() {
        return Collections.unmodifiableList(rows);
    }

    @Override
    public RowMeta getRowMeta() {
        return meta;
    }

    /**
     * In this stub the rows can be iterated any number of times, unlike the platform's DataSet,
     * which can be walked only once and needs copy() before a second pass.
     */
    @Override
    public Iterator<Row> iterator() {
        Iterator<Object[]> it = rows.iterator();
        return new Iterator<Row>() {
            public boolean hasNext() {
                return it.hasNext();
            }

            public Row next() {
                return new Row(meta, it.next());
            }
        };
    }

    private MemDataSet sql(String selectList, String tail, List<Object> params) {
        String table = Sql.tableName();
        Map<String, MemDataSet> sources = new HashMap<>();
        sources.put(table, this);
        return Sql.run("SELECT " + selectList + " FROM \"" + table + "\"" + tail, params, sources);
    }

    private String allColumns() {
        if (meta.getFields().length == 0) {
            return "\"" + Sql.ORDER_COLUMN + "\"";
        }
        StringBuilder sb = new StringBuilder();
        for (String f : meta.getFieldNames()) {
            sb.append(sb.length() == 0 ? "" : ", ").append('"').append(f).append('"');
        }
        return sb.toString();
    }

    private List<String> columns() {
        return Arrays.asList(meta.getFieldNames());
    }

    @Override
    public DataSet where(String expression) {
        return filter(expression, null);
    }

    @Override
    public DataSet filter(String expression) {
        return filter(expression, null);
    }

    @Override
    public DataSet filter(String expression, Map<String, Object> params) {
        if (expression == null || expression.trim().isEmpty()) {
            return copy();
        }
        List<Object> values = new ArrayList<>();
        String condition = Sql.quote(expression, columns(), params, values);
        return sql(allColumns(), " WHERE " + condition + " ORDER BY \"" + Sql.ORDER_COLUMN + "\"", values);
    }

    @Override
    public DataSet select(String items) {
        return select(Sql.split(items).toArray(new String[0]));
    }

    @Override
    public DataSet select(String... items) {
        List<String> list = new ArrayList<>();
        for (String item : items) {
            list.addAll(Sql.split(item));
        }
        StringBuilder sb = new StringBuilder();
        for (String item : list) {
            sb.append(sb.length() == 0 ? "" : ", ").append(Sql.selectItem(item, columns()));
        }
        if (sb.length() == 0) {
            return new MemDataSet(new RowMeta(new Field[0]), rows.stream().map(r -> new Object[0]).collect(java.util.stream.Collectors.toList()));
        }
        return sql(sb.toString(), " ORDER BY \"" + Sql.ORDER_COLUMN + "\"", new ArrayList<>());
    }

    @Override
    public DataSet orderBy(String[] items) {
        List<String> order = new ArrayList<>();
        for (String item : items) {
            for (String part : Sql.split(item)) {
                order.add(Sql.quote(part, columns(), null, null));
            }
        }
        order.add("\"" + Sql.ORDER_COLUMN + "\"");
        return sql(allColumns(), " ORDER BY " + String.join(", ", order), new ArrayList<>());
    }

    @Override
    public DataSet distinct() {
        Set<List<Object>> seen = new HashSet<>();
        List<Object[]> kept = new ArrayList<>();
        for (Object[] row : rows) {
            if (seen.add(keys(row))) {
                kept.add(row);
            }
        }
        return new MemDataSet(meta, kept);
    }

    private static List<Object> keys(Object[] row) {
        List<Object> k = new ArrayList<>();
        for (Object v : row) {
            k.add(Values.key(v));
        }
        return k;
    }

    @Override
    public DataSet union(DataSet other) {
        List<Object[]> all = new ArrayList<>(rows);
        RowMeta otherMeta = other.getRowMeta();
        for (Row r : other) {
            Object[] row = new Object[meta.getFields().length];
            for (int i = 0; i < row.length; i++) {
                int j = otherMeta.indexOf(meta.getFields()[i].getName());
                row[i] = r.get(j < 0 ? i : j);
            }
            all.add(row);
        }
        return new MemDataSet(meta, all);
    }

    @Override
    public DataSet copy() {
        return new MemDataSet(meta, rows);
    }

    @Override
    public GroupbyDataSet groupBy(String[] fields) {
        return () -> {
            int[] idx = new int[fields.length];
            Field[] out = new Field[fields.length];
            for (int i = 0; i < fields.length; i++) {
                idx[i] = index(fields[i]);
                out[i] = meta.getFields()[idx[i]];
            }
            Map<List<Object>, Object[]> groups = new LinkedHashMap<>();
            for (Object[] row : rows) {
                Object[] g = new Object[idx.length];
                for (int i = 0; i < idx.length; i++) {
                    g[i] = row[idx[i]];
                }
                groups.putIfAbsent(keys(g), g);
            }
            return new MemDataSet(new RowMeta(out), new ArrayList<>(groups.values()));
        };
    }

    private int index(String field) {
        int i = meta.indexOf(field.trim());
        if (i < 0) {
            throw new IllegalArgumentException("no field " + field + " in " + columns());
        }
        return i;
    }

    @Override
    public JoinDataSet join(DataSet right, JoinType type) {
        return new Join(this, (MemDataSet) right, type);
    }

    @Override
    public int count(String field, boolean distinct) {
        if (!distinct) {
            return rows.size();
        }
        int i = index(field);
        Set<Object> values = new HashSet<>();
        for (Object[] row : rows) {
            if (row[i] != null) {
                values.add(Values.key(row[i]));
            }
        }
        return values.size();
    }

    @Override
    public boolean isEmpty() {
        return rows.isEmpty();
    }

    @Override
    public void close() {
        // nothing is held open
    }

    /** A left or inner join on one pair of fields, keeping the selected fields of both sides. */
    private static final class Join implements JoinDataSet {
        private final MemDataSet left;
        private final MemDataSet right;
        private final JoinType type;
        private String leftKey;
        private String rightKey;
        private String[] leftFields;
        private String[] rightFields;

        Join(MemDataSet left, MemDataSet right, JoinType type) {
            this.left = left;
            this.right = right;
            this.type = type;
        }

        public JoinDataSet on(String leftField, String rightField) {
            this.leftKey = leftField;
            this.rightKey = rightField;
            return this;
        }

        public JoinDataSet select(String[] leftFields, String[] rightFields) {
            this.leftFields = leftFields;
            this.rightFields = rightFields;
            return this;
        }

        public DataSet finish() {
            String[] lf = leftFields == null ? left.meta.getFieldNames() : leftFields;
            String[] rf = rightFields == null ? right.meta.getFieldNames() : rightFields;
            int[] li = new int[lf.length];
            int[] ri = new int[rf.length];
            List<Field> fields = new ArrayList<>();
            for (int i = 0; i < lf.length; i++) {
                String[] nameAlias = alias(lf[i]);
                li[i] = left.index(nameAlias[0]);
                fields.add(new Field(nameAlias[1], left.meta.getFields()[li[i]].getDataType()));
            }
            for (int i = 0; i < rf.length; i++) {
                String[] nameAlias = alias(rf[i]);
                ri[i] = right.index(nameAlias[0]);
                fields.add(new Field(nameAlias[1], right.meta.getFields()[ri[i]].getDataType()));
            }
            int lk = left.index(leftKey);
            int rk = right.index(rightKey);
            Map<Object, List<Object[]>> byKey = new HashMap<>();
            for (Object[] r : right.rows) {
                if (r[rk] != null) {
                    byKey.computeIfAbsent(Values.key(r[rk]), k -> new ArrayList<>()).add(r);
                }
            }
            List<Object[]> out = new ArrayList<>();
            for (Object[] l : left.rows) {
                List<Object[]> matches = l[lk] == null ? null : byKey.get(Values.key(l[lk]));
                if (matches == null || matches.isEmpty()) {
                    if (type == JoinType.LEFT) {
                        out.add(row(l, null, li, ri));
                    }
                    continue;
                }
                for (Object[] r : matches) {
                    out.add(row(l, r, li, ri));
                }
            }
            return new MemDataSet(new RowMeta(fields.toArray(new Field[0])), out);
        }

        private static Object[] row(Object[] l, Object[] r, int[] li, int[] ri) {
            Object[] row = new Object[li.length + ri.length];
            for (int i = 0; i < li.length; i++) {
                row[i] = l[li[i]];
            }
            for (int i = 0; i < ri.length; i++) {
                row[li.length + i] = r == null ? null : r[ri[i]];
            }
            return row;
        }

        private static String[] alias(String item) {
            String[] parts = item.trim().split("(?i)\\s+as\\s+");
            return parts.length == 2 ? new String[]{parts[0].trim(), parts[1].trim()} : new String[]{item.trim(), item.trim()};
        }
    }

    /** An empty DataSet with the given columns. */
    public static MemDataSet empty(String... fields) {
        Field[] f = new Field[fields.length];
        for (int i = 0; i < fields.length; i++) {
            f[i] = new Field(fields[i], DataType.StringType);
        }
        return new MemDataSet(new RowMeta(f), new ArrayList<>());
    }
}
