/*
 * Helper of calculation rules (hsas_calrule): orders the rule's salary item rows by the order of
 * the salary item types given, keeping the rows' order within a type.
 */
package kd.swc.hsas.business;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public final class CalRuleHelper {
    private CalRuleHelper() {
    }

    /**
     * Fills result with the rows, type by type in the given order, then rows of other types; false
     * when there are no rows to order.
     */
    public static boolean resortEntryByItemTypeId(List<Long> itemTypeIds, DynamicObjectCollection entries,
        List<DynamicObject> result) {
        if (entries == null || entries.isEmpty()) {
            return false;
        }
        for (Long typeId : itemTypeIds) {
            for (DynamicObject row : entries) {
                if (typeId.equals(row.getLong("salaryitem.salaryitemtype.id"))) {
                    result.add(row);
                }
            }
        }
        for (DynamicObject row : entries) {
            if (!result.contains(row)) {
                result.add(row);
            }
        }
        return true;
    }
}
