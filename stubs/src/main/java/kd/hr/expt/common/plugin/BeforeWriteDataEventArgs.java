// Stand-in for the HR export framework's event before template rows are written: each row is a map of
// column index to a cell ({"key": field, "val": value}), and each row index maps to the primary keys
// of the records it came from (entity number to pk).
package kd.hr.expt.common.plugin;

import java.util.List;
import java.util.Map;

public class BeforeWriteDataEventArgs {
    private final List<Map<Integer, Map<String, Object>>> tplDataRows;
    private final Map<Integer, Map<String, Object>> rowDataPkIds;

    public BeforeWriteDataEventArgs(List<Map<Integer, Map<String, Object>>> tplDataRows,
        Map<Integer, Map<String, Object>> rowDataPkIds) {
        this.tplDataRows = tplDataRows;
        this.rowDataPkIds = rowDataPkIds;
    }

    public List<Map<Integer, Map<String, Object>>> getTplDataRows() {
        return tplDataRows;
    }

    public Map<Integer, Map<String, Object>> getRowDataPkIds() {
        return rowDataPkIds;
    }
}
