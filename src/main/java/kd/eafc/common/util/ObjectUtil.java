/*
 * Holds a single null check for any object reference.
 */
package kd.eafc.common.util;

/**
 * 对象工具
 */
public class ObjectUtil {

    public static boolean isNotNull(Object obj) {
        return obj != null;
    }
}
