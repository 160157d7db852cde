// Stand-in for the workflow's approval record control: shows the approval records of a bill.
package kd.bos.workflow.component;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.form.control.Control;
import kd.bos.workflow.component.approvalrecord.IApprovalRecordGroup;

public class ApprovalRecord extends Control {
    public void setParameters(Map<String, Object> parameters) {
        log("approvalRecord.parameters", parameters);
    }

    /**
     * This stub only logs each record as activity:assignee:result, while the platform's control
     * displays them on the page.
     */
    public void setArData(List<IApprovalRecordGroup> records) {
        List<String> shown = new ArrayList<>();
        for (IApprovalRecordGroup r : records) {
            shown.add(r.getActivityName() + ":" + r.getAssignee() + ":" + r.getResult());
        }
        log("approvalRecord", shown);
    }
}
