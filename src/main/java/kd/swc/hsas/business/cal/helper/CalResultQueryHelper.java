/*
 * Reads calculated values from the calculation results (hsas_caltable): each result belongs to a
 * calculated person and holds one entry row (hsas_caltableentry) per item, whose salaryitem or
 * bizitem names the item and whose calamountvalue holds its value.
 */
package kd.swc.hsas.business.cal.helper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.sdk.swc.hsas.common.enums.SalaryItemTypeEnum;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

public class CalResultQueryHelper {

    /**
     * The values of the items of the given type for the persons: person id to item id to value.
     * Items of another type, and items not asked for, are left out.
     */
    public Map<Long, Map<Long, Object>> getCalResult(List<Long> calPersonIds, String itemType, List<Long> itemIds) {
        String itemField = SalaryItemTypeEnum.ITEMBS.getCode().equals(itemType) ? "bizitem" : "salaryitem";
        String fields = "calpersonid,hsas_caltableentry." + itemField + ".id as itemid,"
            + "hsas_caltableentry.calamountvalue as value";
        Map<Long, Map<Long, Object>> result = new HashMap<>(calPersonIds.size());
        for (DynamicObject row : new SWCDataServiceHelper("hsas_caltable").queryOriginalCollection(fields,
            new QFilter[] {new QFilter("calpersonid", "in", calPersonIds)})) {
            long itemId = row.getLong("itemid");
            if (itemIds.contains(itemId)) {
                result.computeIfAbsent(row.getLong("calpersonid"), k -> new HashMap<>(16)).put(itemId, row.get("value"));
            }
        }
        return result;
    }
}
