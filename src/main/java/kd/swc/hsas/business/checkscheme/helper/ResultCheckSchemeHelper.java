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
import kd.swc.hsas.business.formula.helper.FormulaDataServiceHelper;
import kd.swc.hsas.business.formula.helper.FormulaItemOrFuncTreeHelper;

public class ResultCheckSchemeHelper {

    public Map<String, Map<String, Map<String, Object>>> getAllItemData(IDataModel model, DynamicObject payrollGroup) {
        long orgId = payrollGroup == null ? 0L : payrollGroup.getLong("org.id");
        Map<String, Map<String, Map<String, Object>>> data = new LinkedHashMap<>();
        Map<String, Map<String, Object>> salaryItems = new LinkedHashMap<>();
        for (Map<String, Object> item : FormulaDataServiceHelper.items("hsbs_salaryitem", orgId, null, null,
            "statisticstag_number", "statisticstag.number", "statisticstag_name", "statisticstag.name",
            "statisticstag_parent_number", "statisticstag.parent.number", "statisticstag_parent_name", "statisticstag.parent.name").values()) {
            salaryItems.put(FormulaItemOrFuncTreeHelper.buildSLItemDisplayText(item), item);
        }
        data.put("salaryitemkey", salaryItems);
        data.put("bsitemkey", FormulaDataServiceHelper.items("hsbs_bizitem", orgId, null,
            new QFilter("classification", "!=", "1"), "bizTypeNumber", "bizitemtype.number", "bizTypeName", "bizitemtype.name"));
        data.put("bsattitemkey", FormulaDataServiceHelper.items("hsbs_bizitem", orgId, null,
            new QFilter("classification", "=", "1"), "bizTypeNumber", "bizitemtype.number", "bizTypeName", "bizitemtype.name"));
        return data;
    }
}
