// Stand-in for the payroll library's helper of cells pasted into an entry grid.
package kd.swc.hsbp.common.util;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import kd.bos.dataentity.Tuple;

public final class SWCEntryEntityCopyUtils {
    private SWCEntryEntityCopyUtils() {
    }

    /** Turns column key to (row, value) pairs into row to (column key to value), rows in order. */
    public static Map<Integer, Map<String, Object>> getRowColumnVal(Map<String, List<Tuple<Integer, Object>>> columnMap) {
        Map<Integer, Map<String, Object>> rows = new TreeMap<>();
        for (Map.Entry<String, List<Tuple<Integer, Object>>> column : columnMap.entrySet()) {
            for (Tuple<Integer, Object> cell : column.getValue()) {
                rows.computeIfAbsent(cell.item1, k -> new LinkedHashMap<>()).put(column.getKey(), cell.item2);
            }
        }
        return rows;
    }
}
