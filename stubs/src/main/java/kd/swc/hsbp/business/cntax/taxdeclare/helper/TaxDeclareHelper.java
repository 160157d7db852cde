// Stand-in for the payroll library's tax declaration helper.
package kd.swc.hsbp.business.cntax.taxdeclare.helper;

public final class TaxDeclareHelper {
    private TaxDeclareHelper() {
    }

    /** The app cache key of one generation run: the pattern filled with the task id and the run's uuid. */
    public static String getTaxDeclareProgresKey(Long taskId, String pattern, String uuId) {
        return String.format(pattern, taskId + "_" + uuId);
    }
}
