/*
 * Rules of the social insurance data import form shared by its edit and start plugins.
 */
package kd.swc.hsas.business.insurdataimp;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class InsurDataImportHelper {

    private InsurDataImportHelper() {
    }

    /**
     * Withholding fields every imported row needs: each must come either from a mapped import
     * column or from the form. A new list is returned on every call.
     */
    public static List<String> getWithholdMustFields() {
        return new ArrayList<>(Arrays.asList("perioddate", "withholddate", "withholdtype", "payrollgroup"));
    }
}
