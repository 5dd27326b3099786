/*
 * Converts a list of mixed values to Long values, returning an empty list for null input.
 */
package kd.eafc.common.util;

import java.util.ArrayList;
import java.util.List;

/**
 * 集合工具
 */
public class CollectionUtil {

    /**
     * 元素转为 Long（数字取其 long 值，其他按文本解析）
     */
    public static List<Long> convertToLongList(List<Object> list) {
        List<Long> result = new ArrayList<>();
        if (list == null) {
            return result;
        }
        for (Object o : list) {
            // Numbers are truncated, so 12.9 gives 12, and "42" gives 42; non-numeric text throws
            // NumberFormatException and a null element throws NullPointerException.
            result.add(o instanceof Number ? ((Number) o).longValue() : Long.valueOf(o.toString()));
        }
        return result;
    }
}
