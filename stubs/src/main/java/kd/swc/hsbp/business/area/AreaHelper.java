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

    /** On open: the country can be chosen only for area type "2". */
    public static void initAreaTypeAndcountryStatus(kd.bos.entity.datamodel.IDataModel model, kd.bos.form.IFormView view) {
        view.setEnable("2".equals(model.getDataEntity().getString("areatype")), "country");
    }

    /** After a change of area type: area type "1" clears the country, which only "2" may hold. */
    public static void setAreaTypeAndcountryStatus(kd.bos.entity.datamodel.IDataModel model, kd.bos.form.IFormView view) {
        boolean one = "2".equals(model.getDataEntity().getString("areatype"));
        if (!one && model.getValue("country") != null) {
            model.beginInit();
            model.setValue("country", null);
            model.endInit();
        }
        view.setEnable(one, "country");
    }

    /** A cancelled country change puts the old country (the confirm's custom value) back. */
    public static void confirmAfterModifyCountry(kd.bos.form.events.MessageBoxClosedEvent event,
        kd.bos.entity.datamodel.IDataModel model, kd.bos.form.IFormView view, String[] clearFields, String[] clearEntries) {
        if (kd.bos.form.MessageBoxResult.Yes.equals(event.getResult())) {
            clear(model, clearFields, clearEntries);
            return;
        }
        String old = event.getCustomVaule();
        model.beginInit();
        model.setValue("country", old == null || old.isEmpty() ? null : Long.valueOf(old));
        model.endInit();
        view.updateView("country");
    }

    /** A cancelled area type change puts the old area type (the confirm's custom value) back. */
    public static void confirmAfterModifyAraeType(kd.bos.form.events.MessageBoxClosedEvent event,
        kd.bos.entity.datamodel.IDataModel model, kd.bos.form.IFormView view, String[] clearFields, String[] clearEntries) {
        if (kd.bos.form.MessageBoxResult.Yes.equals(event.getResult())) {
            clear(model, clearFields, clearEntries);
            return;
        }
        model.beginInit();
        model.setValue("areatype", event.getCustomVaule());
        model.endInit();
        view.updateView("areatype");
    }

    private static void clear(kd.bos.entity.datamodel.IDataModel model, String[] fields, String[] entries) {
        for (String field : fields == null ? new String[0] : fields) {
            model.setValue(field, null);
        }
        for (String entry : entries == null ? new String[0] : entries) {
            model.deleteEntryData(entry);
        }
    }
}
