// Stand-in for the payroll library's attendance integration settings: the integration schemes.
package kd.swc.hsbp.common.constants;

public interface WtcInteCfgConstants {
    Integer FIELD_SCHEME_ONE = 1;
    Integer FIELD_SCHEME_TWO = 2;
    Integer FIELD_SCHEME_THREE = 3;
}
