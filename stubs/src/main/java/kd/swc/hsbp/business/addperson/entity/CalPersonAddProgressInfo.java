// Stand-in for the payroll library's progress of adding calculation persons to a task; status 2 means finished.
package kd.swc.hsbp.business.addperson.entity;

public class CalPersonAddProgressInfo {
    private int status;

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }
}
