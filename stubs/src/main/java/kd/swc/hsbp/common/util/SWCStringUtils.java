// Stand-in for the payroll library's string helpers: the served commons-lang3 helpers under this name.
package kd.swc.hsbp.common.util;

public class SWCStringUtils extends org.apache.commons.lang3.StringUtils {
}
