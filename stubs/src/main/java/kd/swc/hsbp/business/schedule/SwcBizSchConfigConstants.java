// Stand-in for the payroll library's business schedule constants: what a schedule plan is used for.
package kd.swc.hsbp.business.schedule;

public final class SwcBizSchConfigConstants {
    /** Schedule plans that create payroll calculation tasks from task templates. */
    public static final String PRE_DATA_CAL_TASK_TPL = "hsas_caltasknewtpl";

    private SwcBizSchConfigConstants() {
    }
}
