// Stand-in for the HR library's string helpers: the served commons-lang3 helpers under this name.
package kd.hr.hbp.common.util;

public class HRStringUtils extends org.apache.commons.lang3.StringUtils {
}
