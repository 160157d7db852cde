// Stand-in for the payroll library's tax-calculation switch: whether tax calculation is on for a
// country, answered from the store's hsbs_taxcalswitch rows (country, enable).
package kd.swc.hsbp.business.taxservice;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public final class TaxCalServiceHelper {
    private TaxCalServiceHelper() {
    }

    public static Boolean getTaxCalEnableStatusByCountryId(Long countryId) {
        List<DynamicObject> rows = Store.load("hsbs_taxcalswitch", new QFilter("country.id", "=", countryId));
        return !rows.isEmpty() && rows.get(0).getBoolean("enable");
    }

    public static Boolean getTaxCalEnableStatusByTaskId(Long calTaskId) {
        DynamicObject task = calTaskId == null ? null : Store.find("hsas_calpayrolltask", calTaskId);
        return task != null && task.getBoolean("calrulev.opentaxcal");
    }

    /** Whether tax calculation is switched on for any country. */
    public static Boolean getTaxCalEnableStatus() {
        return Store.load("hsbs_taxcalswitch", new QFilter("enable", "=", Boolean.TRUE)).size() > 0;
    }

    /** Whether a rule version's opentaxcal setting means the calculation engine calculates tax ("2"). */
    public static boolean isOpenTaxCalByCalEngine(String openTaxCal) {
        return "2".equals(openTaxCal);
    }
}
