// Stand-in for the host platform's object utilities.
package kd.bos.dataentity.utils;

import java.util.Collection;

public class ObjectUtils {

    public static boolean isEmpty(Object object) {
        return object == null || (object instanceof Collection && ((Collection<?>) object).isEmpty());
    }
}
