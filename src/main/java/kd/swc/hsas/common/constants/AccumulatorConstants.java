/*
 * Constants of the accumulator forms: entry row limits, the data types an accumulator member may
 * have, and the salary parameter that controls the accumulator calculation order.
 */
package kd.swc.hsas.common.constants;

public final class AccumulatorConstants {
    /** A member entry with no more rows than this counts as empty. */
    public static final int ACCMEMCOUNT_0 = 0;
    /** The most sub-dimension rows an accumulator may have. */
    public static final int ACCDIMCOUNT_5 = 5;
    /** Id of the salary parameter (hsbp_salaryparam) that holds the accumulator calculation control. */
    public static final Long ACCCALCONTROL_CFGID = 1070L;
    /** Data type id of amounts. */
    public static final Long DATATYPE_AMOUNT = 1020L;
    /** Data type id of numbers. */
    public static final Long DATATYPE_NUM = 1010L;

    private AccumulatorConstants() {
    }
}
