// Stand-in for the payroll library's tax declaration generation progress record, kept in the app cache.
package kd.swc.hsbp.business.taxdeclare.entity;

import java.io.Serializable;
import java.util.Date;

public class TaxDeclareGenProgressInfo implements Serializable {
    private static final long serialVersionUID = 1L;
    /** 1 running, 2 ended. */
    private int status;
    private Integer total;
    private Integer finish;
    private Integer success;
    private Integer fail;
    private Date startDate;
    private Long recordDetailId;

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public Integer getTotal() {
        return total;
    }

    public void setTotal(Integer total) {
        this.total = total;
    }

    public Integer getFinish() {
        return finish;
    }

    public void setFinish(Integer finish) {
        this.finish = finish;
    }

    public Integer getSuccess() {
        return success;
    }

    public void setSuccess(Integer success) {
        this.success = success;
    }

    public Integer getFail() {
        return fail;
    }

    public void setFail(Integer fail) {
        this.fail = fail;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Long getRecordDetailId() {
        return recordDetailId;
    }

    public void setRecordDetailId(Long recordDetailId) {
        this.recordDetailId = recordDetailId;
    }
}
