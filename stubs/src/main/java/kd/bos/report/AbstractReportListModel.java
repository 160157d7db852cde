// Stand-in for the platform's report list model: the result of the report's last query.
package kd.bos.report;

import kd.bos.entity.report.ReportTaskResult;

public abstract class AbstractReportListModel {
    private ReportTaskResult reportTaskResult;

    public ReportTaskResult getReportTaskResult() {
        return reportTaskResult;
    }

    public void setReportTaskResult(ReportTaskResult reportTaskResult) {
        this.reportTaskResult = reportTaskResult;
    }
}
