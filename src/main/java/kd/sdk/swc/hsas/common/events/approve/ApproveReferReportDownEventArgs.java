// Event asking an extension to export a report view of a type the approval bill does not know:
// it gets the bill, the approval data view and the report's own view.
package kd.sdk.swc.hsas.common.events.approve;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;

public class ApproveReferReportDownEventArgs {
    private final DynamicObject approveBill;
    private final IFormView view;
    private final String referReport;
    private final IFormView reportView;

    public ApproveReferReportDownEventArgs(DynamicObject approveBill, IFormView view, String referReport, IFormView reportView) {
        this.approveBill = approveBill;
        this.view = view;
        this.referReport = referReport;
        this.reportView = reportView;
    }

    public DynamicObject getApproveBill() {
        return approveBill;
    }

    public IFormView getView() {
        return view;
    }

    public String getReferReport() {
        return referReport;
    }

    public IFormView getReportView() {
        return reportView;
    }
}
