// Stand-in for the payroll library's progress of a calculation person refresh or period comparison, in percent.
package kd.swc.hsbp.business.refreshperson.entity;

public class CalPersonRefreshProgressInfo {
    private int progress;

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }
}
