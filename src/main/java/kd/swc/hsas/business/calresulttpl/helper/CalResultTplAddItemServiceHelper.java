/*
 * The items a payroll result template of an org can show, by category (ItemTypeEnum keys): each
 * category maps item name to its attributes (id, number, name, uniquecode = category code "_"
 * number, and the grouping the item tree uses). Salary, fetch, business, attendance business and
 * support items are enabled audited base data that pass the area filter; accumulators are the
 * org's own.
 */
package kd.swc.hsas.business.calresulttpl.helper;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.orm.query.QFilter;
import kd.swc.hsas.business.formula.helper.FormulaDataServiceHelper;
import kd.swc.hsas.common.enums.ItemTypeEnum;

public class CalResultTplAddItemServiceHelper {

    public Map<String, Map<String, Map<String, Object>>> getAllItemData(long orgId, boolean needAccItem) {
        return getAllItemData(orgId, needAccItem, null);
    }

    public Map<String, Map<String, Map<String, Object>>> getAllItemData(long orgId, boolean needAccItem, QFilter areaFilter) {
        Map<String, Map<String, Map<String, Object>>> data = new LinkedHashMap<>();
        data.put(ItemTypeEnum.FTITEMKEY.getKey(), items("hsbs_fetchitem", ItemTypeEnum.FTITEMKEY, areaFilter, null,
            "ftItemGroupNumber", "ftitemgroup.number", "ftItemGroupName", "ftitemgroup.name"));
        data.put(ItemTypeEnum.SALARYITEMKEY.getKey(), items("hsbs_salaryitem", ItemTypeEnum.SALARYITEMKEY, areaFilter, null,
            "statisticstag_number", "statisticstag.number", "statisticstag_name", "statisticstag.name"));
        data.put(ItemTypeEnum.BSITEMKEY.getKey(), items("hsbs_bizitem", ItemTypeEnum.BSITEMKEY, areaFilter, null,
            "bizTypeNumber", "bizitemtype.number", "bizTypeName", "bizitemtype.name"));
        data.put(ItemTypeEnum.BSATTITEMKEY.getKey(), items("hsbs_attbizitem", ItemTypeEnum.BSATTITEMKEY, areaFilter, null,
            "bizTypeNumber", "attitemtype", "bizTypeName", "attitemtype"));
        data.put(ItemTypeEnum.SPITEMKEY.getKey(), items("hsbs_supportitem", ItemTypeEnum.SPITEMKEY, areaFilter, null));
        if (needAccItem) {
            data.put(ItemTypeEnum.ACKEY.getKey(), items("hsas_accumulator", ItemTypeEnum.ACKEY, null,
                new QFilter("org", "=", orgId)));
        }
        return data;
    }

    /** Item name to attributes; extra pairs give an attribute name and the field it is read from. */
    private static Map<String, Map<String, Object>> items(String entity, ItemTypeEnum type, QFilter areaFilter,
        QFilter ownFilter, String... extra) {
        Map<String, Map<String, Object>> items = FormulaDataServiceHelper.items(entity, 0L, areaFilter, ownFilter, extra);
        for (Map<String, Object> item : items.values()) {
            item.put("uniquecode", type.getCode() + "_" + item.get("number"));
        }
        return items;
    }
}
