// Stand-in for the payroll library's area helper: data of an area type ("1" all areas, "2" one
// country/region) needs a country when the area type is "2"; items usable there are those of
// area type "1", or of country 0 (any) or the chosen country.
package kd.swc.hsbp.business.area;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public final class AreaHelper {
    private AreaHelper() {
    }

    /** Whether the data's area is complete: area type "1", or "2" with a country. */
    public static boolean checkArea(DynamicObject data) {
        String areaType = data.getString("areatype");
        if ("1".equals(areaType)) {
            return true;
        }
        return "2".equals(areaType) && data.getLong("country.id") != 0L;
    }

    /** The filter of the items usable in the area, or null when the area type is not set. */
    public static QFilter addAreaFilter(long countryId, String areaType) {
        if ("1".equals(areaType)) {
            return new QFilter("areatype", "=", "1");
        }
        if ("2".equals(areaType)) {
            return new QFilter("country.id", "in", new Long[] {0L, countryId});
        }
        return null;
    }

    /** The filter of the data usable in a country: data of all areas, of any country or of that country. */
    public static QFilter addCountryFilter(long countryId) {
        QFilter filter = new QFilter("areatype", "=", "1");
        filter.or(new QFilter("country.id", "in", new Long[] {0L, countryId}));
        return filter;
    }
}
