/*
 * Constants of payroll scenes: the id of the common after-calculation scheme (salary payment),
 * the only scheme under which pay details and salary slips may be handled.
 */
package kd.swc.hsas.business.payrollscene.constant;

public final class SWCPayRollSceneConstant {

    public static final Long COMMON_SCHEME_ID = 1010L;

    private SWCPayRollSceneConstant() {
    }
}
