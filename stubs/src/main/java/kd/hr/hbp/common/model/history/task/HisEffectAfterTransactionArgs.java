// Stand-in for the HR library's history-effect event args (AfterTransaction) carrying the task parameter.
package kd.hr.hbp.common.model.history.task;

public class HisEffectAfterTransactionArgs {
    private final HisVersionEffectTaskParam taskParam;

    public HisEffectAfterTransactionArgs(HisVersionEffectTaskParam taskParam) {
        this.taskParam = taskParam;
    }

    public HisVersionEffectTaskParam getTaskParam() {
        return taskParam;
    }
}
