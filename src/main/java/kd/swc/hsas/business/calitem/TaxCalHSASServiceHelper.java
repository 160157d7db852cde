/*
 * Tax-calculation side of calculation rules: the data source a salary item starts with in a rule,
 * from its tax tag and the rule's Chinese tax computation mode ("2": the tax service computes).
 */
package kd.swc.hsas.business.calitem;

import kd.swc.hsbp.common.util.SWCStringUtils;

public final class TaxCalHSASServiceHelper {
    private TaxCalHSASServiceHelper() {
    }

    /**
     * "1" (formula) by default; with the tax service on ("2"), an item tagged for tax results takes
     * its value from the tax calculation ("5").
     */
    public static String getDatasourceByTaxServiceAndOpenTaxCal(String taxTag, String openTaxCal) {
        if ("2".equals(openTaxCal) && SWCStringUtils.isNotEmpty(taxTag) && !"0".equals(taxTag)) {
            return "5";
        }
        return "1";
    }
}
