package kd.scmc.im.ai.util;

import java.math.BigDecimal;

/**
 * Converts values read back from JSON (numbers, numeric strings or null) to ids and quantities; a missing or blank
 * value gives zero.
 */
public class ValueConvertUtil {

    private ValueConvertUtil() {
    }

    public static long getLongValue(Object value) {
        return getBigDecimalValue(value).longValue();
    }

    public static BigDecimal getBigDecimalValue(Object value) {
        if (value == null || value.toString().trim().isEmpty()) {
            return BigDecimal.ZERO;
        }
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        return new BigDecimal(value.toString().trim());
    }
}
