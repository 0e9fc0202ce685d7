/*
 * Treats null, a zero-length character sequence, an empty collection or map, and a zero-length
 * array of any element type as empty. Any other object counts as not empty, including a string
 * made only of spaces.
 */
package kd.occ.ocfcmm.common.utils;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Map;

/**
 * 通用工具类
 */
public class FcmmCommonUtils {

    /**
     * 判断对象是否为空：null、空字符串、空集合、空Map、空数组
     */
    public static boolean isNull(Object obj) {
        if (obj == null) {
            return true;
        }
        if (obj instanceof CharSequence) {
            return ((CharSequence) obj).length() == 0;
        }
        if (obj instanceof Collection) {
            return ((Collection<?>) obj).isEmpty();
        }
        if (obj instanceof Map) {
            return ((Map<?, ?>) obj).isEmpty();
        }
        // Array.getLength also handles primitive arrays such as int[], which a cast to Object[]
        // would reject.
        if (obj.getClass().isArray()) {
            return Array.getLength(obj) == 0;
        }
        return false;
    }
}
