// Stand-in for the HR background task result: the custom data a task reported.
package kd.hr.hbp.business.bgtask;

import java.util.Map;

public class TaskResult {
    private final Map<String, Object> customData;
    private final int progress;

    public TaskResult(Map<String, Object> customData, int progress) {
        this.customData = customData;
        this.progress = progress;
    }

    public Map<String, Object> getCustomData() {
        return customData;
    }

    public int getProgress() {
        return progress;
    }

    @Override
    public String toString() {
        return "progress=" + progress + " customData=" + customData;
    }
}
