/*
 * The tax view of a payroll calculation task (hsas_calpayrolltask): its id, name and tax period.
 * It is serializable because pages pass it on in their show parameters.
 */
package kd.swc.hsas.business.cntax.entity;

import java.io.Serializable;
import java.util.Date;

public class CalPayRollTaskEntity implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;

    private String name;

    /** Tax period the task declares for, as yyyyMM. */
    private String taxPeriod;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getTaxPeriod() {
        return taxPeriod;
    }

    public void setTaxPeriod(String taxPeriod) {
        this.taxPeriod = taxPeriod;
    }

    private String number;

    private Date taxStartDate;

    private Date taxEndDate;

    private Date payrollDate;

    private CalRuleEntity calRuleEntityV;

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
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

    public Date getPayrollDate() {
        return payrollDate;
    }

    public void setPayrollDate(Date payrollDate) {
        this.payrollDate = payrollDate;
    }

    public CalRuleEntity getCalRuleEntityV() {
        return calRuleEntityV;
    }

    public void setCalRuleEntityV(CalRuleEntity calRuleEntityV) {
        this.calRuleEntityV = calRuleEntityV;
    }
}
