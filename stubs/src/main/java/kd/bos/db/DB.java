// Stand-in for the host platform (kd.bos): raw SQL over tables tk_<entity> (fid, fk_<property>) made from the stored records.
package kd.bos.db;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.algo.DataSet;

public class DB {
    private static final Pattern TABLE = Pattern.compile("(?i)\\btk_(\\w+)");

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
        Map<String, host.MemDataSet> sources = new LinkedHashMap<>();
        Matcher m = TABLE.matcher(sql);
        while (m.find()) {
            String table = m.group().toLowerCase();
            if (!sources.containsKey(table)) {
                sources.put(table, host.Store.get().table(table.substring(3)));
            }
        }
        return host.Sql.run(sql, params == null ? new java.util.ArrayList<>() : Arrays.asList(params), sources);
    }
}
