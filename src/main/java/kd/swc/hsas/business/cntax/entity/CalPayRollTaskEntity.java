/*
 * The tax view of a payroll calculation task (hsas_calpayrolltask): its id, name and tax period.
 * It is serializable because pages pass it on in their show parameters.
 */
package kd.swc.hsas.business.cntax.entity;

import java.io.Serializable;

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
}
