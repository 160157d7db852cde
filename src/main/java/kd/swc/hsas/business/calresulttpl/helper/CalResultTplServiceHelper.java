/*
 * Payroll result templates (hsas_calresulttpl): the default templates that other templates hold
 * for payroll groups, the preset person fields a new template starts with (hsbs_callistfieldcfg
 * rows marked isdefault), and templates by number with their entry rows, one row per entry row.
 */
package kd.swc.hsas.business.calresulttpl.helper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

public class CalResultTplServiceHelper {

    private static final String ENTITY = "hsas_calresulttpl";

    /** Other default templates that cover one of the payroll groups. */
    public DynamicObject[] getCalResultTplIsDefaultInfo(List<Long> payRollGroupIds, long calResultTplId) {
        QFilter filter = new QFilter("isdefault", "=", "1");
        filter.and(new QFilter("id", "!=", calResultTplId));
        filter.and(new QFilter("payrollgroups.fbasedataid", "in", payRollGroupIds));
        return new SWCDataServiceHelper(ENTITY).query("id,number,name", new QFilter[] {filter});
    }

    /** The person fields every new template starts with, in their order. */
    public static List<Map<String, Object>> getDefaultPersonFieldList() {
        List<Map<String, Object>> fields = new ArrayList<>();
        for (DynamicObject cfg : new SWCDataServiceHelper("hsbs_callistfieldcfg").query("",
            new QFilter[] {new QFilter("isdefault", "=", Boolean.TRUE)}, "index")) {
            Map<String, Object> field = new LinkedHashMap<>();
            field.put("fieldsource", cfg.getString("perruleobj.name"));
            field.put("fieldname", cfg.getString("name"));
            field.put("fieldtype", cfg.getString("type"));
            field.put("field", cfg.getString("field"));
            field.put("fieldnumber", cfg.getString("perruleobj.id") + "_" + cfg.getString("number"));
            field.put("perruleobj", cfg.getLong("perruleobj.id"));
            fields.add(field);
        }
        return fields;
    }

    /**
     * The templates with these numbers: a row per person field entry row and per result entry row
     * (payrolllist.* or resultlist.*, the other entry's id 0), each with number, areatype, country.
     */
    public List<DynamicObject> getCalResultTplByNumber(Set<String> numbers) {
        DynamicObjectType type = new DynamicObjectType(ENTITY);
        for (String name : new String[] {"number", "areatype", "country", "payrolllist.fieldsource", "payrolllist.field",
            "resultlist.itemcategory", "resultlist.itemnumber"}) {
            type.registerSimpleProperty(new DynamicSimpleProperty(name, String.class, null));
        }
        type.registerSimpleProperty(new DynamicSimpleProperty("payrolllist.id", Long.class, 0L));
        type.registerSimpleProperty(new DynamicSimpleProperty("resultlist.id", Long.class, 0L));
        List<DynamicObject> rows = new ArrayList<>();
        for (DynamicObject tpl : new SWCDataServiceHelper(ENTITY).query("", new QFilter[] {new QFilter("number", "in", numbers)})) {
            for (DynamicObject field : tpl.getDynamicObjectCollection("payrolllist")) {
                DynamicObject row = head(type, tpl);
                row.set("payrolllist.id", field.getPkValue());
                row.set("payrolllist.fieldsource", field.getString("fieldsource"));
                row.set("payrolllist.field", field.getString("field"));
                rows.add(row);
            }
            for (DynamicObject item : tpl.getDynamicObjectCollection("resultlist")) {
                DynamicObject row = head(type, tpl);
                row.set("resultlist.id", item.getPkValue());
                row.set("resultlist.itemcategory", item.getString("itemcategory"));
                row.set("resultlist.itemnumber", item.getString("itemnumber"));
                rows.add(row);
            }
            if (tpl.getDynamicObjectCollection("payrolllist").isEmpty() && tpl.getDynamicObjectCollection("resultlist").isEmpty()) {
                rows.add(head(type, tpl));
            }
        }
        return rows;
    }

    private static DynamicObject head(DynamicObjectType type, DynamicObject tpl) {
        DynamicObject row = new DynamicObject(type);
        row.set("number", tpl.getString("number"));
        row.set("areatype", tpl.getString("areatype"));
        row.set("country", tpl.get("country") == null ? null : tpl.getString("country"));
        row.set("payrolllist.id", 0L);
        row.set("resultlist.id", 0L);
        return row;
    }
}
