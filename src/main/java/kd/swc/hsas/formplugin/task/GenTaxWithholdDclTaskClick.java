/*
 * Opens the "hsas_addtaxdeclareprogres" progress dialog when the scheduled withholding declaration
 * task is clicked. It passes the same job context as the person record dialog and also sets
 * dataFormId to "hsas_taxwithholddcl". release lets the task go only after the scheduler reports
 * that it has ended.
 */
package kd.swc.hsas.formplugin.task;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.AbstractTaskClick;
import kd.bos.schedule.form.event.ClickEventArgs;
import kd.bos.schedule.form.event.ItemClickEventArgs;

public class GenTaxWithholdDclTaskClick extends AbstractTaskClick {
    @Override
    public void click(ClickEventArgs clickEventArgs) {
        showProgressForm();
    }

    public void itemClick(ItemClickEventArgs itemClickEventArgs) {
    }

    @Override
    public boolean release() {
        TaskInfo taskInfo = queryTask();
        if (taskInfo.isTaskEnd()) {
            return true;
        }
        return false;
    }

    public void showProgressForm() {
        // Returns early if a progress form is already open, so clicks never stack dialogs.
        if (isExistProgressForm()) {
            return;
        }
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("hsas_addtaxdeclareprogres");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCustomParams(this.getJobFormInfo().getParams());
        String jobInfoStr = SerializationUtils.toJsonString(getJobFormInfo());
        showParameter.setCustomParam("jobFormInfo", jobInfoStr);
        showParameter.setCustomParam("ServiceAppId", this.getJobFormInfo().getJobInfo().getAppId());
        showParameter.setCustomParam("sch_taskid", this.getTaskId());
        showParameter.setCustomParam("openByProgressBall", "1");
        showParameter.setCustomParam("parentPageId", this.getJobFormInfo().getParentPageId());
        // This parameter tells the shared progress form which data form it belongs to.
        showParameter.setCustomParam("dataFormId", "hsas_taxwithholddcl");
        IFormView view = this.getParentView();
        // Falls back to the main view when the task was not started from a parent page.
        if (view == null) {
            view = this.getMainView();
        }

        view.showForm(showParameter);
        this.getMainView().sendFormAction(view);
        // Stores the dialog page id so that isExistProgressForm can detect the open dialog.
        this.setProgressPageId(showParameter.getPageId());
    }
}
