// Stand-in for the payroll library's progress of gathering the salary files that may be added to a task: percent, start and end, and the file version ids found.
package kd.swc.hsbp.business.addperson.entity;

import java.util.Date;
import java.util.List;

public class CalGetCouldAddPersonProgressInfo {
    private int percent;
    private Date startDate;
    private Date endDate;
    private List<Long> fileIds;

    public int getPercent() {
        return percent;
    }

    public void setPercent(int percent) {
        this.percent = percent;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public List<Long> getFileIds() {
        return fileIds;
    }

    public void setFileIds(List<Long> fileIds) {
        this.fileIds = fileIds;
    }
}
