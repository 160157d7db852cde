/*
 * Helpers of the calculation person list: whether calculation results are read through the
 * transposed query tables (a system setting), and which result bill the salary detail list reads.
 */
package kd.swc.hsas.business.cal.helper;

import kd.bos.util.ConfigurationUtil;

public class CalPersonListHelper {

    /** Setting that switches the result lists to the transposed query tables. */
    private static final String TRANS_QUERY_KEY = "swc.hsas.calresult.usetransquery";

    public static boolean isUseTransQuery() {
        return ConfigurationUtil.getBoolean(TRANS_QUERY_KEY, false);
    }

    /** The result bill of the salary detail list: the transposed table, or the result table. */
    public static String getCalResultBillType(boolean isUseTransQuery) {
        return isUseTransQuery ? "hsas_caltabletrans" : "hsas_caltable";
    }
}
