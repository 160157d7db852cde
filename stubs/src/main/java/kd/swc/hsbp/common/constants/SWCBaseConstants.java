// Stand-in for the payroll library's base constants.
package kd.swc.hsbp.common.constants;

public final class SWCBaseConstants {
    /** The country China (bd_country). */
    public static final Long COUNTRY_ID_CHINA = 1000001L;

    private SWCBaseConstants() {
    }
}
