// Event asking an extension for the form that shows a scheme whose report type the approval bill
// does not know; the extension answers by setting the show parameter.
package kd.sdk.swc.hsas.common.events.approve;

import java.io.Serializable;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;

public class ApproveReferReportDealEventArgs implements Serializable {
    private static final long serialVersionUID = 1L;

    private final DynamicObject approveBill;
    private final List<Long> calPersonIds;
    private final DynamicObject schemeEntry;
    private FormShowParameter showParameter;

    public ApproveReferReportDealEventArgs(DynamicObject approveBill, List<Long> calPersonIds, DynamicObject schemeEntry) {
        this.approveBill = approveBill;
        this.calPersonIds = calPersonIds;
        this.schemeEntry = schemeEntry;
    }

    public DynamicObject getApproveBill() {
        return approveBill;
    }

    public List<Long> getCalPersonIds() {
        return calPersonIds;
    }

    public DynamicObject getSchemeEntry() {
        return schemeEntry;
    }

    public FormShowParameter getShowParameter() {
        return showParameter;
    }

    public void setShowParameter(FormShowParameter showParameter) {
        this.showParameter = showParameter;
    }
}
