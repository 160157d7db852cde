// Stand-in for the workflow's group of approval records of one node of a bill's process.
package kd.bos.workflow.component.approvalrecord;

public interface IApprovalRecordGroup {
    String getActivityName();

    String getAssignee();

    String getResult();
}
