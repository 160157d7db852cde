// Stand-in for the scheduler's task info: the state of one background task of the host run.
package kd.bos.schedule.api;

import kd.bos.host.Host;

public class TaskInfo {
    private final Host.Task task;

    public TaskInfo(Host.Task task) {
        this.task = task;
    }

    public String getId() {
        return task.id;
    }

    public boolean isTaskEnd() {
        return task.end;
    }

    public String getStatus() {
        return task.status;
    }

    public int getProgress() {
        return task.progress;
    }
}
