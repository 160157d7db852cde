// Stand-in for the HR library's history-effect event args (BeforeTransaction) carrying the task parameter.
package kd.hr.hbp.common.model.history.task;

public class HisEffectBeforeTransactionArgs {
    private final HisVersionEffectTaskParam taskParam;

    public HisEffectBeforeTransactionArgs(HisVersionEffectTaskParam taskParam) {
        this.taskParam = taskParam;
    }

    public HisVersionEffectTaskParam getTaskParam() {
        return taskParam;
    }
}
