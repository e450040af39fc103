/*
 * Treats null, blank strings, zero numbers and empty collections or maps as empty; anything else,
 * arrays included, is not empty, and isNoEmpty is the negation.
 */
package kd.fi.cas.util;

import java.util.Collection;
import java.util.Map;

/**
 * 判空工具：null、空白字符串、数值0、空集合及空Map均为空
 */
public class EmptyUtil {

    public static boolean isEmpty(Object value) {
        if (value == null) {
            return true;
        }
        if (value instanceof String) {
            return ((String) value).trim().isEmpty();
        }
        if (value instanceof Number) {
            // Goes through doubleValue, so BigDecimal 0.00 counts as empty.
            return ((Number) value).doubleValue() == 0;
        }
        if (value instanceof Collection) {
            return ((Collection<?>) value).isEmpty();
        }
        return value instanceof Map && ((Map<?, ?>) value).isEmpty();
    }

    public static boolean isNoEmpty(Object value) {
        return !isEmpty(value);
    }
}
