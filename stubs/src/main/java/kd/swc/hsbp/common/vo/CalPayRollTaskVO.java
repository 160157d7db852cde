// Stand-in for the payroll library's calculation task data handed to the person pick-up: the
// period's dates, the payroll group and scene, the list rule and the scene's groups.
package kd.swc.hsbp.common.vo;

import java.util.Date;
import java.util.List;

public class CalPayRollTaskVO {
    private Date enddate;
    private Date startdate;
    private Date taxStartDate;
    private Date taxEndDate;
    private Long periodId;
    private Long payrollgroupId;
    private Long payrollsceneId;
    private Long payrollsceneVid;
    private Date exratedate;
    private Date paydate;
    private Long countryId;
    private Long trackerId;
    private boolean pre;
    private Long periodTypeId;
    private int payrollmonth;
    private int payrollyear;
    private String ruleContent;
    private List<SceneGroupVO> groups;
    private boolean enableAtt;
    private Date attStartDate;
    private Date attEndDate;

    public Date getEnddate() {
        return enddate;
    }

    public void setEnddate(Date enddate) {
        this.enddate = enddate;
    }

    public Date getStartdate() {
        return startdate;
    }

    public void setStartdate(Date startdate) {
        this.startdate = startdate;
    }

    public Date getTaxStartDate() {
        return taxStartDate;
    }

    public void setTaxStartDate(Date taxStartDate) {
        this.taxStartDate = taxStartDate;
    }

    public Date getTaxEndDate() {
        return taxEndDate;
    }

    public void setTaxEndDate(Date taxEndDate) {
        this.taxEndDate = taxEndDate;
    }

    public Long getPeriodId() {
        return periodId;
    }

    public void setPeriodId(Long periodId) {
        this.periodId = periodId;
    }

    public Long getPayrollgroupId() {
        return payrollgroupId;
    }

    public void setPayrollgroupId(Long payrollgroupId) {
        this.payrollgroupId = payrollgroupId;
    }

    public Long getPayrollsceneId() {
        return payrollsceneId;
    }

    public void setPayrollsceneId(Long payrollsceneId) {
        this.payrollsceneId = payrollsceneId;
    }

    public Long getPayrollsceneVid() {
        return payrollsceneVid;
    }

    public void setPayrollsceneVid(Long payrollsceneVid) {
        this.payrollsceneVid = payrollsceneVid;
    }

    public Date getExratedate() {
        return exratedate;
    }

    public void setExratedate(Date exratedate) {
        this.exratedate = exratedate;
    }

    public Date getPaydate() {
        return paydate;
    }

    public void setPaydate(Date paydate) {
        this.paydate = paydate;
    }

    public Long getCountryId() {
        return countryId;
    }

    public void setCountryId(Long countryId) {
        this.countryId = countryId;
    }

    public Long getTrackerId() {
        return trackerId;
    }

    public void setTrackerId(Long trackerId) {
        this.trackerId = trackerId;
    }

    public boolean isPre() {
        return pre;
    }

    public void setPre(boolean pre) {
        this.pre = pre;
    }

    public Long getPeriodTypeId() {
        return periodTypeId;
    }

    public void setPeriodTypeId(Long periodTypeId) {
        this.periodTypeId = periodTypeId;
    }

    public int getPayrollmonth() {
        return payrollmonth;
    }

    public void setPayrollmonth(int payrollmonth) {
        this.payrollmonth = payrollmonth;
    }

    public int getPayrollyear() {
        return payrollyear;
    }

    public void setPayrollyear(int payrollyear) {
        this.payrollyear = payrollyear;
    }

    public String getRuleContent() {
        return ruleContent;
    }

    public void setRuleContent(String ruleContent) {
        this.ruleContent = ruleContent;
    }

    public List<SceneGroupVO> getGroups() {
        return groups;
    }

    public void setGroups(List<SceneGroupVO> groups) {
        this.groups = groups;
    }

    public boolean isEnableAtt() {
        return enableAtt;
    }

    public void setEnableAtt(boolean enableAtt) {
        this.enableAtt = enableAtt;
    }

    public Date getAttStartDate() {
        return attStartDate;
    }

    public void setAttStartDate(Date attStartDate) {
        this.attStartDate = attStartDate;
    }

    public Date getAttEndDate() {
        return attEndDate;
    }

    public void setAttEndDate(Date attEndDate) {
        this.attEndDate = attEndDate;
    }
}
