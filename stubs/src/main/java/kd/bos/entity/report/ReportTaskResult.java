// Stand-in for the platform's report query result: the rows a report has loaded.
package kd.bos.entity.report;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public class ReportTaskResult {
    private final List<DynamicObject> rows;

    public ReportTaskResult(List<DynamicObject> rows) {
        this.rows = rows;
    }

    public List<DynamicObject> getRows() {
        return rows;
    }
}
