// Stand-in for the host platform: the records of every entity, loaded from a JSON data file, with the context of the run.
package host;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

/**
 * Keeps every entity's records in memory, read from one JSON data file, where the platform works
 * against a database, so nothing saved outlives the run and load swaps all data, context, meta and
 * user settings at once. Reads hand out deep copies and save stores a copy, so a record changes in
 * the store only through save, and a save replaces the whole stored record. Ids are numbered
 * upward from a counter starting at 1,000,000, for loaded records that lack one and for new
 * records alike. Flat queries and raw table reads are built from these in-memory rows and handed
 * to Sql, not run against real tables.
 */
public final class Store {
    private static Store current = new Store(new JSONObject());
    private final Map<String, List<DynamicObject>> tables = new HashMap<>();
    private final JSONObject context;
    private final JSONObject meta;
    private final Map<String, String> userSettings = new HashMap<>();
    private final Map<String, Object> cache = new HashMap<>();
    private long nextId = 1_000_000L;

    private Store(JSONObject file) {
        this.context = file.containsKey("context") ? file.getJSONObject("context") : new JSONObject();
        this.meta = file.containsKey("meta") ? file.getJSONObject("meta") : new JSONObject();
        JSONObject data = file.containsKey("data") ? file.getJSONObject("data") : new JSONObject();
        for (String entity : data.keySet()) {
            List<DynamicObject> rows = new ArrayList<>();
            for (Object o : data.getJSONArray(entity)) {
                rows.add((DynamicObject) Values.fromJson(o, entity));
            }
            tables.put(entity, rows);
        }
        JSONObject settings = file.getJSONObject("userSettings");
        if (settings != null) {
            settings.forEach((k, v) -> userSettings.put(k, String.valueOf(v)));
        }
        for (List<DynamicObject> rows : tables.values()) {
            for (DynamicObject row : rows) {
                assignIds(row);
            }
        }
    }

    public static Store get() {
        return current;
    }

    /** Replaces the current data with the content of a data file. */
    public static Store load(Path dataFile) {
        try {
            current = new Store(JSON.parseObject(new String(Files.readAllBytes(dataFile), StandardCharsets.UTF_8)));
            return current;
        } catch (IOException e) {
            throw new IllegalArgumentException("cannot read data file " + dataFile, e);
        }
    }

    public JSONObject context() {
        return context;
    }

    public JSONObject meta() {
        return meta;
    }

    public Map<String, String> userSettings() {
        return userSettings;
    }

    public Map<String, Object> cache() {
        return cache;
    }

    public String alias(String entity, String property) {
        JSONObject e = meta.getJSONObject(entity);
        JSONObject p = e == null ? null : e.getJSONObject(property);
        return p != null && p.containsKey("alias") ? p.getString("alias") : property;
    }

    public synchronized long nextId() {
        return ++nextId;
    }

    private void assignIds(DynamicObject row) {
        if (row.get("id") == null) {
            row.set("id", nextId());
        }
        for (Object v : row.values().values()) {
            if (v instanceof DynamicObjectCollection) {
                for (DynamicObject entryRow : (DynamicObjectCollection) v) {
                    assignIds(entryRow);
                }
            }
        }
    }

    /** The stored records of an entity, live. */
    public List<DynamicObject> rows(String entity) {
        return tables.computeIfAbsent(entity, k -> new ArrayList<>());
    }

    public Map<String, List<DynamicObject>> tables() {
        return tables;
    }

    /** Keeps a record: a new id for a new record, the stored record replaced for a known one. */
    public synchronized void save(DynamicObject record) {
        String entity = record.getDataEntityType().getName();
        assignIds(record);
        DynamicObject copy = Values.copy(record);
        List<DynamicObject> rows = rows(entity);
        for (int i = 0; i < rows.size(); i++) {
            if (Values.key(rows.get(i).getPkValue()).equals(Values.key(copy.getPkValue()))) {
                rows.set(i, copy);
                return;
            }
        }
        rows.add(copy);
    }

    public synchronized void delete(String entity, Collection<Object> ids) {
        Set<Object> keys = new LinkedHashSet<>();
        for (Object id : ids) {
            keys.add(Values.key(id));
        }
        rows(entity).removeIf(r -> keys.contains(Values.key(r.getPkValue())));
    }

    /** A copy of the stored record with that id, or null. */
    public DynamicObject find(String entity, Object id) {
        if (id == null) {
            return null;
        }
        Object key = Values.key(id);
        for (DynamicObject r : rows(entity)) {
            if (key.equals(Values.key(r.getPkValue()))) {
                return Values.copy(r);
            }
        }
        return null;
    }

    /** Copies of the records that match the filters, in the given order. */
    public List<DynamicObject> load(String entity, QFilter[] filters, String orderBy) {
        List<DynamicObject> result = new ArrayList<>();
        Set<Object> seen = new LinkedHashSet<>();
        for (Row r : query(entity, "id", filters, orderBy, 0, -1)) {
            Object id = r.get("id");
            if (seen.add(Values.key(id))) {
                result.add(find(entity, id));
            }
        }
        return result;
    }

    /**
     * A flat query: one row per record, or per entry row when an entry field is named anywhere; dotted paths
     * reach referenced records; items may carry aliases and expressions.
     */
    public MemDataSet query(String entity, String selectFields, QFilter[] filters, String orderBy, int start, int limit) {
        List<String> items = Sql.split(selectFields);
        StringBuilder where = new StringBuilder();
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null) {
                    where.append(where.length() == 0 ? "" : " AND ").append('(').append(f).append(')');
                }
            }
        }
        Set<String> words = new LinkedHashSet<>();
        for (String item : items) {
            words.addAll(Sql.words(item));
        }
        words.addAll(Sql.words(where.toString()));
        words.addAll(Sql.words(orderBy));
        List<DynamicObject> records = rows(entity);
        Set<String> entries = new LinkedHashSet<>();
        for (String w : words) {
            int dot = w.indexOf('.');
            if (dot > 0 && isEntry(records, w.substring(0, dot))) {
                entries.add(w.substring(0, dot));
            }
        }
        List<Map<String, Object>> flat = new ArrayList<>();
        for (DynamicObject record : records) {
            flat.addAll(flatten(record, entries));
        }
        Set<String> columns = new LinkedHashSet<>();
        for (Map<String, Object> row : flat) {
            columns.addAll(row.keySet());
        }
        Map<String, String> lower = new HashMap<>();
        for (String c : columns) {
            lower.put(c.toLowerCase(), c);
        }
        for (String w : words) {
            if (!lower.containsKey(w.toLowerCase())) {
                columns.add(w);
                lower.put(w.toLowerCase(), w);
            }
        }
        List<String> names = new ArrayList<>(columns);
        StringBuilder select = new StringBuilder();
        for (String item : items) {
            select.append(select.length() == 0 ? "" : ", ").append(Sql.selectItem(item, names));
        }
        String table = Sql.tableName();
        StringBuilder sql = new StringBuilder("SELECT ").append(select).append(" FROM \"").append(table).append('"');
        if (where.length() > 0 && !flat.isEmpty()) { // no records: no row matches, and no column has a type to compare
            sql.append(" WHERE ").append(Sql.quote(where.toString(), names, null, null));
        }
        sql.append(" ORDER BY ");
        if (orderBy != null && !orderBy.trim().isEmpty()) {
            for (String part : Sql.split(orderBy)) {
                sql.append(Sql.quote(part, names, null, null)).append(", ");
            }
        }
        sql.append('"').append(Sql.ORDER_COLUMN).append('"');
        if (limit >= 0) {
            sql.append(" OFFSET ").append(Math.max(start, 0)).append(" ROWS FETCH NEXT ").append(limit).append(" ROWS ONLY");
        }
        Map<String, MemDataSet> sources = new HashMap<>();
        sources.put(table, dataSet(names, flat));
        return Sql.run(sql.toString(), new ArrayList<>(), sources);
    }

    private static boolean isEntry(List<DynamicObject> records, String name) {
        for (DynamicObject r : records) {
            if (r.values().get(name) instanceof DynamicObjectCollection) {
                return true;
            }
        }
        return false;
    }

    private static List<Map<String, Object>> flatten(DynamicObject record, Set<String> entries) {
        Map<String, Object> head = new LinkedHashMap<>();
        flattenInto(head, "", record, 0);
        List<Map<String, Object>> rows = new ArrayList<>();
        rows.add(head);
        for (String entry : entries) {
            Object v = record.values().get(entry);
            if (!(v instanceof DynamicObjectCollection) || ((DynamicObjectCollection) v).isEmpty()) {
                continue;
            }
            List<Map<String, Object>> expanded = new ArrayList<>();
            for (Map<String, Object> row : rows) {
                for (DynamicObject entryRow : (DynamicObjectCollection) v) {
                    Map<String, Object> m = new LinkedHashMap<>(row);
                    flattenInto(m, entry + ".", entryRow, 1);
                    expanded.add(m);
                }
            }
            rows = expanded;
        }
        return rows;
    }

    private static void flattenInto(Map<String, Object> out, String prefix, DynamicObject o, int depth) {
        for (Map.Entry<String, Object> e : o.values().entrySet()) {
            Object v = e.getValue();
            String name = prefix + e.getKey();
            if (v instanceof DynamicObjectCollection) {
                continue;
            }
            if (v instanceof DynamicObject) {
                out.put(name, ((DynamicObject) v).getPkValue());
                if (depth < 3) {
                    flattenInto(out, name + ".", (DynamicObject) v, depth + 1);
                }
            } else if (v instanceof Collection) {
                out.put(name, Values.text(v));
            } else {
                out.put(name, v);
            }
        }
    }

    /**
     * The entities as the tables raw SQL names: tk_&lt;entity&gt; with column fid for the id and fk_&lt;property&gt;
     * for each stored value (a reference gives its id), or the column the meta names as the property's alias.
     */
    public MemDataSet table(String entity) {
        Set<String> columns = new LinkedHashSet<>();
        columns.add("fid");
        List<Map<String, Object>> flat = new ArrayList<>();
        for (DynamicObject r : rows(entity)) {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("fid", r.getPkValue());
            for (Map.Entry<String, Object> e : r.values().entrySet()) {
                Object v = e.getValue();
                if (v instanceof DynamicObjectCollection || "id".equals(e.getKey())) {
                    continue;
                }
                String alias = alias(entity, e.getKey());
                m.put(alias.equals(e.getKey()) ? "fk_" + e.getKey() : alias, v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v);
            }
            columns.addAll(m.keySet());
            flat.add(m);
        }
        return dataSet(new ArrayList<>(columns), flat);
    }

    /** A DataSet of flat rows with these columns (a column a row lacks is null); H2 types the columns by their values. */
    private static MemDataSet dataSet(List<String> names, List<Map<String, Object>> flat) {
        Field[] fields = new Field[names.size()];
        for (int i = 0; i < fields.length; i++) {
            fields[i] = new Field(names.get(i), DataType.StringType);
        }
        List<Object[]> data = new ArrayList<>();
        for (Map<String, Object> m : flat) {
            Object[] row = new Object[names.size()];
            for (int i = 0; i < row.length; i++) {
                row[i] = m.get(names.get(i));
            }
            data.add(row);
        }
        return new MemDataSet(new RowMeta(fields), data);
    }
}
