// Stand-in for the scheduler's job form info: the job, its parameters and the page that started it.
package kd.bos.schedule.form;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.schedule.api.JobInfo;

public class JobFormInfo implements Serializable {
    private static final long serialVersionUID = 1L;
    private JobInfo jobInfo = new JobInfo();
    private Map<String, Object> params = new LinkedHashMap<>();
    private String parentPageId;
    private String caption;

    public JobInfo getJobInfo() {
        return jobInfo;
    }

    public void setJobInfo(JobInfo jobInfo) {
        this.jobInfo = jobInfo;
    }

    public Map<String, Object> getParams() {
        return params;
    }

    public void setParams(Map<String, Object> params) {
        this.params = params;
    }

    public String getParentPageId() {
        return parentPageId;
    }

    public void setParentPageId(String parentPageId) {
        this.parentPageId = parentPageId;
    }

    public String getCaption() {
        return caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }
}
