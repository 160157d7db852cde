/*
 * The items a result check scheme of a payroll group can check, by category: salaryitemkey
 * (salary items, keyed by the text their tree node shows), bsitemkey (business items) and
 * bsattitemkey (attendance business items, classification "1"), each item with id, number, name,
 * uniquecode and its grouping (statistics tag, business item type). Items are the enabled audited
 * base data that the payroll group's org may use.
 */
package kd.swc.hsas.business.checkscheme.helper;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.business.formula.helper.FormulaItemOrFuncTreeHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;

public class ResultCheckSchemeHelper {

    public Map<String, Map<String, Map<String, Object>>> getAllItemData(IDataModel model, DynamicObject payrollGroup) {
        long orgId = payrollGroup == null ? 0L : payrollGroup.getLong("org.id");
        Map<String, Map<String, Map<String, Object>>> data = new LinkedHashMap<>();
        Map<String, Map<String, Object>> salaryItems = new LinkedHashMap<>();
        for (Map<String, Object> item : items("hsbs_salaryitem", orgId, null, "statisticstag_number", "statisticstag.number",
            "statisticstag_name", "statisticstag.name", "statisticstag_parent_number", "statisticstag.parent.number",
            "statisticstag_parent_name", "statisticstag.parent.name").values()) {
            salaryItems.put(FormulaItemOrFuncTreeHelper.buildSLItemDisplayText(item), item);
        }
        data.put("salaryitemkey", salaryItems);
        data.put("bsitemkey", items("hsbs_bizitem", orgId, new QFilter("classification", "!=", "1"), "bizTypeNumber",
            "bizitemtype.number", "bizTypeName", "bizitemtype.name"));
        data.put("bsattitemkey", items("hsbs_bizitem", orgId, new QFilter("classification", "=", "1"), "bizTypeNumber",
            "bizitemtype.number", "bizTypeName", "bizitemtype.name"));
        return data;
    }

    /** Item name to attributes; extra pairs give an attribute name and the field it is read from. */
    private static Map<String, Map<String, Object>> items(String entity, long orgId, QFilter own, String... extra) {
        QFilter filter = new QFilter("enable", "=", "1");
        filter.and(new QFilter("status", "=", "C"));
        if (orgId != 0L) {
            filter.and(SWCPermissionServiceHelper.getBaseDataFilter(entity, orgId));
        }
        if (own != null) {
            filter.and(own);
        }
        Map<String, Map<String, Object>> items = new LinkedHashMap<>();
        for (DynamicObject row : new SWCDataServiceHelper(entity).query("", new QFilter[] {filter}, "number")) {
            Map<String, Object> item = new LinkedHashMap<>();
            item.put("id", row.getPkValue());
            item.put("number", row.getString("number"));
            item.put("name", row.getString("name"));
            item.put("uniquecode", row.getString("uniquecode"));
            for (int i = 0; i + 1 < extra.length; i += 2) {
                item.put(extra[i], row.getString(extra[i + 1]));
            }
            items.put(row.getString("name"), item);
        }
        return items;
    }
}
