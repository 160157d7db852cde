// Stand-in for the platform's string helpers: the served commons-lang3 helpers under this name.
package kd.bos.orm.util;

public class StringUtils extends org.apache.commons.lang3.StringUtils {
}
