// Stand-in for the scheduler's job info: the app a job belongs to.
package kd.bos.schedule.api;

import java.io.Serializable;

public class JobInfo implements Serializable {
    private static final long serialVersionUID = 1L;
    private String appId;
    private String taskClassname;

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getTaskClassname() {
        return taskClassname;
    }

    public void setTaskClassname(String taskClassname) {
        this.taskClassname = taskClassname;
    }
}
