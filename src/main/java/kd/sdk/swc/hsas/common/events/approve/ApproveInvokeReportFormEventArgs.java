// Event raised before an approval bill opens one of its report views: extensions may replace the
// calculation person ids and pay detail ids the view will be limited to.
package kd.sdk.swc.hsas.common.events.approve;

import java.io.Serializable;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public class ApproveInvokeReportFormEventArgs implements Serializable {
    private static final long serialVersionUID = 1L;

    private final DynamicObject approveBill;
    /**
     * Unlike the bill, entity number and report type, the two id lists are not final, so the
     * setters can replace the list references wholesale.
     */
    private List<Long> calPersonIds;
    private List<Long> payDetailIds;
    private final String entityNumber;
    private final String referReport;

    /**
     * The lists are stored as passed, not copied, so an extension that edits their contents
     * instead of calling the setters changes the same list objects the caller holds.
     */
    public ApproveInvokeReportFormEventArgs(DynamicObject approveBill, List<Long> calPersonIds, List<Long> payDetailIds,
            String entityNumber, String referReport) {
        this.approveBill = approveBill;
        this.calPersonIds = calPersonIds;
        this.payDetailIds = payDetailIds;
        this.entityNumber = entityNumber;
        this.referReport = referReport;
    }

    public DynamicObject getApproveBill() {
        return approveBill;
    }

    public List<Long> getCalPersonIds() {
        return calPersonIds;
    }

    /**
     * No check is made here: a null or empty list is stored and later returned by the getter
     * unchanged.
     */
    public void setCalPersonIds(List<Long> calPersonIds) {
        this.calPersonIds = calPersonIds;
    }

    public List<Long> getPayDetailIds() {
        return payDetailIds;
    }

    public void setPayDetailIds(List<Long> payDetailIds) {
        this.payDetailIds = payDetailIds;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public String getReferReport() {
        return referReport;
    }
}
