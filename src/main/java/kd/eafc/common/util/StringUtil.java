/*
 * Wraps Commons Lang string checks and adds an emptiness test that treats numeric zero as empty,
 * plus a file-extension extractor for plain names or URLs.
 */
package kd.eafc.common.util;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * 字符串工具：空值安全的判断与截取
 */
public class StringUtil {

    public static boolean isBlank(String str) {
        return StringUtils.isBlank(str);
    }

    public static boolean isNotBlank(String str) {
        return StringUtils.isNotBlank(str);
    }

    /**
     * null、空串，以及数值 0（未关联的基础资料 id）都算空
     */
    public static boolean isEmpty(Object obj) {
        if (obj == null) {
            return true;
        }
        // Any Number is judged by its long value, so 0.5 truncates to 0 and counts as empty.
        if (obj instanceof Number) {
            return ((Number) obj).longValue() == 0L;
        }
        return obj.toString().isEmpty();
    }

    public static boolean isNotEmpty(Object obj) {
        // Only null and empty text count as empty here. A Number 0 prints as "0", so it is not
        // empty.
        return obj != null && !obj.toString().isEmpty();
    }

    public static boolean equals(String a, String b) {
        return StringUtils.equals(a, b);
    }

    public static String join(List<String> list, String separator) {
        // A null list gives null rather than an empty string.
        return list == null ? null : String.join(separator, list);
    }

    /**
     * 文件扩展名（不带点），取最后一个点之后、查询参数之前的部分
     */
    public static String getFileExt(String nameOrUrl) {
        if (StringUtils.isBlank(nameOrUrl)) {
            return "";
        }
        // Query text is cut off first so dots inside it are ignored. For example, "a/b.PDF?x=1.2"
        // gives path "a/b.PDF", name "b.PDF" and result "PDF", with case kept.
        String path = StringUtils.substringBefore(nameOrUrl, "?");
        String name = StringUtils.substringAfterLast(path, "/");
        // With no slash, substringAfterLast returns an empty name, so the whole path is searched
        // instead.
        if (StringUtils.isEmpty(name)) {
            name = path;
        }
        return name.contains(".") ? StringUtils.substringAfterLast(name, ".") : "";
    }

    public static String defaultIfEmpty(String str, String defaultStr) {
        return StringUtils.defaultIfEmpty(str, defaultStr);
    }

    /**
     * 负数下标从末尾数起
     */
    public static String substring(String str, int start, int end) {
        return StringUtils.substring(str, start, end);
    }
}
