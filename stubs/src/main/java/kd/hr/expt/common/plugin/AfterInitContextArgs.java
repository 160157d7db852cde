// Stand-in for the HR export framework's context event: whether rows are written one batch at a time.
package kd.hr.expt.common.plugin;

public class AfterInitContextArgs {
    private Boolean serialModel = Boolean.FALSE;

    public Boolean getSerialModel() {
        return serialModel;
    }

    public void setSerialModel(Boolean serialModel) {
        this.serialModel = serialModel;
    }
}
