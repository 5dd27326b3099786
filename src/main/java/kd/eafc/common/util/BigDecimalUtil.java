/*
 * Rounds numeric text to a given number of decimal places.
 */
package kd.eafc.common.util;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * 金额工具
 */
public class BigDecimalUtil {

    /**
     * 金额文本保留 scale 位小数（四舍五入），不是数字时原样返回
     */
    public static String transToPoint(String value, int scale) {
        try {
            // For example, " 12.345 " with scale 2 gives "12.35"; toPlainString avoids exponent
            // forms such as "1E+3". A null value is not caught.
            return new BigDecimal(value.trim()).setScale(scale, RoundingMode.HALF_UP).toPlainString();
        } catch (NumberFormatException e) {
            return value;
        }
    }
}
