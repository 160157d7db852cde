/*
 * Shared helpers of the calculation exports.
 */
package kd.swc.hsas.business.cal.export;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class SWCExportDataHelper {
    private SWCExportDataHelper() {
    }

    /**
     * Turns the ordered header map (column key to caption) into one map per column, with the
     * keys "key" and "name", in the same order.
     */
    public static List<Map<String, String>> HeadMapToListMap(Map<String, String> headers) {
        List<Map<String, String>> headList = new ArrayList<>(headers.size());
        for (Map.Entry<String, String> entry : headers.entrySet()) {
            Map<String, String> head = new HashMap<>(4);
            head.put("key", entry.getKey());
            head.put("name", entry.getValue());
            headList.add(head);
        }
        return headList;
    }
}
