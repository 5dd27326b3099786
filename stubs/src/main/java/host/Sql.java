// Stand-in for the host platform: runs DataSet expressions and raw SQL in an in-memory H2 database.
package host;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;

public final class Sql {
    /** Words of an expression that never name a field. */
    private static final Set<String> KEYWORDS = new HashSet<>(Arrays.asList("and", "or", "not", "in", "like", "is",
            "null", "case", "when", "then", "else", "end", "as", "asc", "desc", "between", "true", "false", "distinct",
            "escape", "exists", "select", "from", "where", "order", "by", "group", "having", "limit", "offset", "on",
            "join", "inner", "left", "union", "all", "count"));
    /** Hidden column that keeps each table's row order. */
    static final String ORDER_COLUMN = "__rn";
    private static Connection connection;
    private static int tables;

    private Sql() {
    }

    private static Connection connection() throws SQLException {
        if (connection == null) {
            // The queries run in H2's SQL Server compatibility mode, which covers only part of SQL
            // Server's syntax and functions, so a statement that a real SQL Server accepts can
            // still fail here.
            connection = DriverManager.getConnection(
                    "jdbc:h2:mem:host;MODE=MSSQLServer;DB_CLOSE_DELAY=-1;DATABASE_TO_UPPER=FALSE;CASE_INSENSITIVE_IDENTIFIERS=TRUE", "sa", "");
        }
        return connection;
    }

    /** Runs a statement over temporary tables made from the given DataSets, then drops them. */
    public static synchronized MemDataSet run(String sql, List<Object> params, Map<String, MemDataSet> sources) {
        List<String> names = new ArrayList<>();
        try {
            for (Map.Entry<String, MemDataSet> e : sources.entrySet()) {
                create(e.getKey(), e.getValue().getRowMeta(), e.getValue().rows());
                names.add(e.getKey());
            }
            return query(sql, params);
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage() + " in: " + sql, e);
        } finally {
            for (String name : names) {
                try (Statement st = connection().createStatement()) {
                    st.execute("DROP TABLE IF EXISTS \"" + name + "\"");
                } catch (SQLException e) {
                    // the table is gone already
                }
            }
        }
    }

    /** A fresh name for a temporary table. */
    public static synchronized String tableName() {
        return "t" + (++tables);
    }

    private static void create(String name, RowMeta meta, List<Object[]> rows) throws SQLException {
        Field[] fields = meta.getFields();
        String[] types = new String[fields.length];
        StringBuilder ddl = new StringBuilder("CREATE TABLE \"").append(name).append("\" (\"").append(ORDER_COLUMN).append("\" INT");
        for (int i = 0; i < fields.length; i++) {
            types[i] = columnType(fields[i].getDataType(), rows, i);
            ddl.append(", \"").append(fields[i].getName()).append("\" ").append(types[i]);
        }
        try (Statement st = connection().createStatement()) {
            st.execute(ddl.append(")").toString());
        }
        if (rows.isEmpty()) {
            return;
        }
        StringBuilder insert = new StringBuilder("INSERT INTO \"").append(name).append("\" VALUES (?");
        for (int i = 0; i < fields.length; i++) {
            insert.append(", ?");
        }
        try (PreparedStatement ps = connection().prepareStatement(insert.append(")").toString())) {
            int n = 0;
            for (Object[] row : rows) {
                ps.setInt(1, ++n);
                for (int i = 0; i < fields.length; i++) {
                    Object v = i < row.length ? row[i] : null;
                    if (v != null && "VARCHAR".equals(types[i]) && !(v instanceof String)) {
                        v = Values.text(v);
                    }
                    bind(ps, i + 2, v);
                }
                ps.addBatch();
            }
            ps.executeBatch();
        }
    }

    private static String columnType(DataType declared, List<Object[]> rows, int column) {
        String type = null;
        for (Object[] row : rows) {
            Object v = column < row.length ? row[column] : null;
            if (v == null) {
                continue;
            }
            String t = v instanceof Long || v instanceof Integer || v instanceof Short ? "BIGINT"
                    : v instanceof Number ? "DECIMAL(38,10)"
                    : v instanceof Date ? "TIMESTAMP"
                    : v instanceof Boolean ? "BOOLEAN" : "VARCHAR";
            if (type == null) {
                type = t;
            } else if (!type.equals(t)) {
                type = ("BIGINT".equals(type) || type.startsWith("DECIMAL")) && (t.equals("BIGINT") || t.startsWith("DECIMAL"))
                        ? "DECIMAL(38,10)" : "VARCHAR";
            }
        }
        if (type == null) {
            return declared == null ? "VARCHAR" : declared.sqlType();
        }
        return type;
    }

    private static void bind(PreparedStatement ps, int index, Object v) throws SQLException {
        if (v instanceof Date) {
            ps.setTimestamp(index, new Timestamp(((Date) v).getTime()));
        } else if (v instanceof kd.bos.dataentity.entity.DynamicObject) {
            ps.setObject(index, ((kd.bos.dataentity.entity.DynamicObject) v).getPkValue());
        } else {
            ps.setObject(index, v);
        }
    }

    private static MemDataSet query(String sql, List<Object> params) throws SQLException {
        try (PreparedStatement ps = connection().prepareStatement(sql)) {
            int i = 0;
            for (Object p : params) {
                bind(ps, ++i, p);
            }
            try (ResultSet rs = ps.executeQuery()) {
                ResultSetMetaData md = rs.getMetaData();
                List<Field> fields = new ArrayList<>();
                List<Integer> kept = new ArrayList<>();
                Set<String> seen = new HashSet<>();
                for (int c = 1; c <= md.getColumnCount(); c++) {
                    String label = md.getColumnLabel(c);
                    if (ORDER_COLUMN.equals(label) || !seen.add(label)) {
                        continue;
                    }
                    kept.add(c);
                    fields.add(new Field(label, dataType(md.getColumnType(c))));
                }
                List<Object[]> rows = new ArrayList<>();
                while (rs.next()) {
                    Object[] row = new Object[kept.size()];
                    for (int k = 0; k < kept.size(); k++) {
                        Object v = rs.getObject(kept.get(k));
                        if (v instanceof Timestamp || v instanceof java.sql.Date) {
                            v = new Date(((Date) v).getTime());
                        } else if (v instanceof java.time.LocalDateTime) {
                            v = Timestamp.valueOf((java.time.LocalDateTime) v);
                            v = new Date(((Date) v).getTime());
                        } else if (v instanceof Double || v instanceof Float) {
                            v = new BigDecimal(v.toString());
                        }
                        row[k] = v;
                    }
                    rows.add(row);
                }
                return new MemDataSet(new RowMeta(fields.toArray(new Field[0])), rows);
            }
        }
    }

    private static DataType dataType(int jdbcType) {
        switch (jdbcType) {
            case Types.BIGINT:
                return DataType.LongType;
            case Types.INTEGER:
            case Types.SMALLINT:
            case Types.TINYINT:
                return DataType.IntegerType;
            case Types.DECIMAL:
            case Types.NUMERIC:
            case Types.DOUBLE:
            case Types.FLOAT:
            case Types.REAL:
                return DataType.BigDecimalType;
            case Types.TIMESTAMP:
            case Types.DATE:
            case Types.TIMESTAMP_WITH_TIMEZONE:
                return DataType.DateType;
            case Types.BOOLEAN:
                return DataType.BooleanType;
            default:
                return DataType.StringType;
        }
    }

    /** What becomes of a word of an expression, given the word before it and whether it calls a function. */
    private interface WordRule {
        String apply(String word, String previous, boolean call);
    }

    /** Rebuilds an expression with each word (dotted names included) put through the rule; quoted texts and numbers stay. */
    private static String scan(String expr, WordRule rule) {
        StringBuilder out = new StringBuilder();
        String previous = null;
        int i = 0;
        int n = expr.length();
        while (i < n) {
            char c = expr.charAt(i);
            int j = i + 1;
            if (c == '\'' || c == '"') {
                j = literalEnd(expr, i);
                out.append(expr, i, j);
                previous = null;
            } else if (Character.isLetter(c) || c == '_' || Character.isDigit(c)) {
                boolean word = !Character.isDigit(c);
                while (j < n && (Character.isLetterOrDigit(expr.charAt(j)) || expr.charAt(j) == '.' || (word && expr.charAt(j) == '_'))) {
                    j++;
                }
                String token = expr.substring(i, j);
                out.append(word ? rule.apply(token, previous, isCall(expr, j)) : token);
                previous = word ? token : null;
            } else {
                out.append(c);
                if (!Character.isWhitespace(c)) {
                    previous = null;
                }
            }
            i = j;
        }
        return out.toString();
    }

    /**
     * Quotes the words of an expression that name columns (dotted names included) and the names after AS,
     * and turns named parameters into '?'. Quoted texts are left alone.
     */
    public static String quote(String expr, Collection<String> columns, Map<String, Object> named, List<Object> params) {
        Map<String, String> byLower = new HashMap<>();
        for (String c : columns) {
            byLower.putIfAbsent(c.toLowerCase(), c);
        }
        return scan(expr, (word, previous, call) -> {
            String column = byLower.get(word.toLowerCase());
            if (column != null && !call) {
                return '"' + column + '"';
            }
            if ("as".equalsIgnoreCase(previous)) {
                return '"' + word + '"';
            }
            if (named != null && named.containsKey(word)) {
                params.add(named.get(word));
                return "?";
            }
            return word;
        });
    }

    /** The words of an expression that may name fields: not keywords, functions, aliases or quoted text. */
    public static Set<String> words(String expr) {
        Set<String> words = new LinkedHashSet<>();
        if (expr != null) {
            scan(expr, (word, previous, call) -> {
                if (!KEYWORDS.contains(word.toLowerCase()) && !"as".equalsIgnoreCase(previous) && !call) {
                    words.add(word);
                }
                return word;
            });
        }
        return words;
    }

    private static boolean isCall(String expr, int from) {
        int k = from;
        while (k < expr.length() && Character.isWhitespace(expr.charAt(k))) {
            k++;
        }
        return k < expr.length() && expr.charAt(k) == '(';
    }

    private static int literalEnd(String expr, int start) {
        char q = expr.charAt(start);
        int j = start + 1;
        while (j < expr.length()) {
            if (expr.charAt(j) == q) {
                if (j + 1 < expr.length() && expr.charAt(j + 1) == q) {
                    j += 2;
                    continue;
                }
                return j + 1;
            }
            j++;
        }
        return j;
    }

    /** Splits a select list at the commas that are outside brackets and quotes. */
    public static List<String> split(String list) {
        List<String> items = new ArrayList<>();
        if (list == null) {
            return items;
        }
        int depth = 0;
        int start = 0;
        for (int i = 0; i < list.length(); i++) {
            char c = list.charAt(i);
            if (c == '\'' || c == '"') {
                i = literalEnd(list, i) - 1;
            } else if (c == '(') {
                depth++;
            } else if (c == ')') {
                depth--;
            } else if (c == ',' && depth == 0) {
                items.add(list.substring(start, i));
                start = i + 1;
            }
        }
        items.add(list.substring(start));
        List<String> trimmed = new ArrayList<>();
        for (String item : items) {
            if (!item.trim().isEmpty()) {
                trimmed.add(item.trim());
            }
        }
        return trimmed;
    }

    /** The select item with its alias: "x as y" as written, a plain "x" named after itself. */
    public static String selectItem(String item, Collection<String> columns) {
        String quoted = quote(item, columns, null, null);
        return hasAlias(item) ? quoted : quoted + " AS \"" + item.trim() + "\"";
    }

    private static boolean hasAlias(String item) {
        // Only an alias written with AS is recognised, although SQL also allows an alias without
        // AS ("x y"); such an item gets a second alias named after its whole text.
        return item.trim().matches("(?is).*\\s+as\\s+[\\w.\"]+$");
    }
}
