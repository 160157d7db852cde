// Stand-in for the platform's string helpers: the served commons-lang3 helpers under this name.
package kd.bos.dataentity.utils;

public class StringUtils extends org.apache.commons.lang3.StringUtils {

    /** Whether a value's text holds more than blanks. */
    public static boolean isNotBlank(Object value) {
        return value != null && isNotBlank(value.toString());
    }
}
