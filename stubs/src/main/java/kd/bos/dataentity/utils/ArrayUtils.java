// Stand-in for the host platform (kd.bos): array helpers.
package kd.bos.dataentity.utils;

public class ArrayUtils {
    /** A new array holding the items of the first array, then those of the second; null counts as empty. */
    public static Object[] addAll(Object[] first, Object[] second) {
        return org.apache.commons.lang3.ArrayUtils.addAll(first, second);
    }
}
