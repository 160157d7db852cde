// Stand-in for the payroll library's object helpers: the served commons-lang3 ObjectUtils under
// this name.
package kd.swc.hsbp.common.util;

public class SWCObjectUtils extends org.apache.commons.lang3.ObjectUtils {
}
