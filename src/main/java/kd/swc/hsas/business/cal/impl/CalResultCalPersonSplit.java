/*
 * Split of a result cover recalculation: for each calculation person the salary items whose
 * results were covered, and the calculation block of each item, so that a recalculation can start
 * at the earliest block a person's covered items belong to.
 */
package kd.swc.hsas.business.cal.impl;

import java.util.Map;
import java.util.Set;

public class CalResultCalPersonSplit {

    private final Map<Long, Set<Long>> changeItemMap;

    private final Map<Long, String> salaryItemCalBlockMap;

    public CalResultCalPersonSplit(Map<Long, Set<Long>> changeItemMap, Map<Long, String> salaryItemCalBlockMap) {
        this.changeItemMap = changeItemMap;
        this.salaryItemCalBlockMap = salaryItemCalBlockMap;
    }

    /** The lowest calculation block among the person's covered items, or null when none is known. */
    public String getStartCalBlock(Long calPersonId) {
        String start = null;
        Set<Long> itemIds = changeItemMap.get(calPersonId);
        if (itemIds == null) {
            return null;
        }
        for (Long itemId : itemIds) {
            String block = salaryItemCalBlockMap.get(itemId);
            if (block != null && (start == null || block.compareTo(start) < 0)) {
                start = block;
            }
        }
        return start;
    }
}
