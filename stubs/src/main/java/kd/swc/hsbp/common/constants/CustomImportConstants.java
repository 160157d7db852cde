// Stand-in for the payroll library's custom import constants: the ids of the employee match schemes.
package kd.swc.hsbp.common.constants;

public final class CustomImportConstants {
    /** Match the employee by credential number and name. */
    public static final Long EMP_MATCH_CONFIG_IDENTITY_CREDENTIAL = 1L;
    /** Match the employee by employee number and name. */
    public static final Long EMP_MATCH_CONFIG_IDENTITY_EMPNUMBER = 2L;

    private CustomImportConstants() {
    }
}
