// Stand-in for the payroll library's choice of salary slip view made on the release page.
package kd.swc.hsbp.common.dto.salary;

import java.io.Serializable;

public class CalSalarySlipViewDTO implements Serializable {
    private static final long serialVersionUID = 1L;
    private Long salaryViewId;

    public Long getSalaryViewId() {
        return salaryViewId;
    }

    public void setSalaryViewId(Long salaryViewId) {
        this.salaryViewId = salaryViewId;
    }
}
