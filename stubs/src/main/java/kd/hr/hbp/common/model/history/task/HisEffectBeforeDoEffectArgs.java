// Stand-in for the HR library's history-effect event args (BeforeDoEffect) carrying the task parameter.
package kd.hr.hbp.common.model.history.task;

public class HisEffectBeforeDoEffectArgs {
    private final HisVersionEffectTaskParam taskParam;

    public HisEffectBeforeDoEffectArgs(HisVersionEffectTaskParam taskParam) {
        this.taskParam = taskParam;
    }

    public HisVersionEffectTaskParam getTaskParam() {
        return taskParam;
    }
}
