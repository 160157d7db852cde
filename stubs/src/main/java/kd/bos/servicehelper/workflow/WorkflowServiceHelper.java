// Stand-in for the platform's workflow service. The host's workflow keeps its tasks as rows of
// wf_task in the store (businesskey, activityname, assignee, status "pending" or "done", result):
// the approval records of a bill are its tasks, and its next auditors are the assignees of its
// pending tasks.
package kd.bos.servicehelper.workflow;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.component.approvalrecord.IApprovalRecordGroup;

public final class WorkflowServiceHelper {
    private static final String TASK = "wf_task";

    private WorkflowServiceHelper() {
    }

    public static List<IApprovalRecordGroup> getAllApprovalRecord(String businessKey) {
        List<IApprovalRecordGroup> records = new ArrayList<>();
        for (DynamicObject task : Store.load(TASK, new QFilter("businesskey", "=", businessKey))) {
            records.add(new IApprovalRecordGroup() {
                @Override
                public String getActivityName() {
                    return task.getString("activityname");
                }

                @Override
                public String getAssignee() {
                    return task.getString("assignee");
                }

                @Override
                public String getResult() {
                    return task.getString("result");
                }
            });
        }
        return records;
    }

    /** Host: the assignees of the bill's pending tasks. */
    public static List<String> getNextAuditorNames(String businessKey) {
        List<String> names = new ArrayList<>();
        for (DynamicObject task : Store.load(TASK, new QFilter("businesskey", "=", businessKey),
            new QFilter("status", "=", "pending"))) {
            names.add(task.getString("assignee"));
        }
        return names;
    }

    public static void viewFlowchart(String pageId, Object businessKey) {
        Host.log(String.valueOf(Host.view(pageId) == null ? pageId : Host.view(pageId).getFormId()),
            "viewFlowchart", businessKey);
    }
}
