// Stand-in for the HR library's history-effect event args (AfterDoEffect) carrying the task parameter.
package kd.hr.hbp.common.model.history.task;

public class HisEffectAfterDoEffectArgs {
    private final HisVersionEffectTaskParam taskParam;

    public HisEffectAfterDoEffectArgs(HisVersionEffectTaskParam taskParam) {
        this.taskParam = taskParam;
    }

    public HisVersionEffectTaskParam getTaskParam() {
        return taskParam;
    }
}
