// Stand-in for the payroll library's cost constants: the ids of the objects that cost adaption
// maps (pcs_costadaptionmap.mapobj).
package kd.swc.hsbp.common.constants;

public final class SWCCostConstants {
    /** The map object of payroll groups. */
    public static final Long MAPOBJ_PAYROLLGROUP = 1010L;

    private SWCCostConstants() {
    }
}
