// Stand-in for the platform's report model: the rows of a report's last query, numbered from 1,
// with the query's task result.
package kd.bos.report;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public class ReportModel extends AbstractReportListModel {
    private final List<DynamicObject> rows = new ArrayList<>();

    /** The row at a 1-based index, or null past the end. */
    public DynamicObject getRowData(int row) {
        return row >= 1 && row <= rows.size() ? rows.get(row - 1) : null;
    }

    /** Host: the rows of the last query. */
    public List<DynamicObject> getRows() {
        return rows;
    }
}
