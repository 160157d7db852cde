// Stand-in for the payroll library's area helper: data of a country is the data of that country
// together with the data common to every area (areatype "1").
package kd.swc.hsbp.business.area;

import kd.bos.orm.query.QFilter;

public final class AreaHelper {
    private AreaHelper() {
    }

    /** Rows common to all areas, and those of the country when one (non-zero) is given. */
    public static QFilter addCountryFilter(long countryId) {
        QFilter filter = new QFilter("areatype", "=", "1");
        if (countryId != 0L) {
            filter.or(new QFilter("country.id", "=", countryId));
        }
        return filter;
    }
}
