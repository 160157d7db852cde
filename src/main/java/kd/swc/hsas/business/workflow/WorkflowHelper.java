/*
 * Workflow helper of payroll bills: who must act next on each bill.
 */
package kd.swc.hsas.business.workflow;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.servicehelper.workflow.WorkflowServiceHelper;

public final class WorkflowHelper {

    private WorkflowHelper() {
    }

    /**
     * Bill id to the names of the users the bill's running workflow waits on, joined by ";". Bills
     * with no pending task are left out.
     */
    public static Map<String, String> getNextAuditors(List<String> billIds) {
        Map<String, String> result = new HashMap<>(billIds.size());
        for (String billId : billIds) {
            List<String> auditors = WorkflowServiceHelper.getNextAuditorNames(billId);
            if (auditors != null && !auditors.isEmpty()) {
                result.put(billId, String.join(";", auditors));
            }
        }
        return result;
    }
}
