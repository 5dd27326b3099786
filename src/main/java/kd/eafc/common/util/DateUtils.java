/*
 * Formats dates with SimpleDateFormat and parses loosely written date text by trying a fixed list
 * of patterns, accepting only a pattern whose length equals the input's length.
 */
package kd.eafc.common.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 日期工具：格式化与宽松解析
 */
public class DateUtils {

    private static final String DEFAULT_PATTERN = "yyyy-MM-dd";
    /**
     * 解析时依次尝试的格式，长的在前
     */
    private static final String[] PARSE_PATTERNS = {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd", "yyyy/MM/dd", "yyyy-MM", "yyyyMMdd", "yyyyMM"};

    public static String format(Date date, String pattern) {
        // A new formatter is made on each call because SimpleDateFormat keeps state and is not
        // thread-safe.
        return date == null ? null : new SimpleDateFormat(pattern).format(date);
    }

    /**
     * 按给定格式（缺省 yyyy-MM-dd）格式化
     */
    public static String formatDate(Date date, Object... pattern) {
        // Only the first extra argument is used; none, or a null one, falls back to yyyy-MM-dd.
        String p = pattern != null && pattern.length > 0 && pattern[0] != null ? pattern[0].toString() : DEFAULT_PATTERN;
        return format(date, p);
    }

    /**
     * 日期、日期文本（yyyy-MM、yyyy-MM-dd、日期时间等）转日期，无法解析时为 null
     */
    public static Date parseDate(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof Date) {
            return (Date) value;
        }
        String text = value.toString().trim();
        for (String p : PARSE_PATTERNS) {
            // Comparing lengths picks the candidates: a 7-character input is tried only as
            // yyyy-MM, and an 8-character one only as yyyyMMdd.
            if (text.length() == p.length()) {
                Date date = parseDateTime(text, p);
                if (date != null) {
                    return date;
                }
            }
        }
        return null;
    }

    /**
     * 按格式解析，空串或无法解析时为 null
     */
    public static Date parseDateTime(String text, String pattern) {
        if (text == null || text.trim().isEmpty()) {
            return null;
        }
        SimpleDateFormat format = new SimpleDateFormat(pattern);
        // Strict parsing rejects out-of-range fields, such as month 13, instead of rolling them
        // into the next year.
        format.setLenient(false);
        try {
            return format.parse(text.trim());
        } catch (ParseException e) {
            return null;
        }
    }
}
