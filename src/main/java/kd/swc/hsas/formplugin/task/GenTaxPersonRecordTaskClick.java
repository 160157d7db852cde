/*
 * Handles clicks on the scheduled task's progress entry by opening the "hsas_addtaxdeclareprogres"
 * form as a modal dialog. The dialog receives the job parameters, the serialized job form info,
 * the app id, the schedule task id and the parent page id. release reports whether the task is
 * finished, based on the current task query.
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

public class GenTaxPersonRecordTaskClick extends AbstractTaskClick {
    @Override
    public void click(ClickEventArgs clickEventArgs) {
        showProgressForm();
    }

    public void itemClick(ItemClickEventArgs itemClickEventArgs) {
    }

    /**
     * Returns true only once the queried task has ended.
     */
    @Override
    public boolean release() {
        TaskInfo taskInfo = queryTask();
        if (taskInfo.isTaskEnd()) {
            return true;
        }
        return false;
    }

    public void showProgressForm() {
        // A second click does nothing while a progress form is already open.
        if (isExistProgressForm()) {
            return;
        }
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("hsas_addtaxdeclareprogres");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        // The job's own parameters are copied first, and the named custom params are set after
        // them.
        showParameter.setCustomParams(this.getJobFormInfo().getParams());
        String jobInfoStr = SerializationUtils.toJsonString(getJobFormInfo());
        showParameter.setCustomParam("jobFormInfo", jobInfoStr);
        showParameter.setCustomParam("ServiceAppId", this.getJobFormInfo().getJobInfo().getAppId());
        showParameter.setCustomParam("sch_taskid", this.getTaskId());
        showParameter.setCustomParam("openByProgressBall", "1");
        showParameter.setCustomParam("parentPageId", this.getJobFormInfo().getParentPageId());
        IFormView view = this.getParentView();
        if (view == null) {
            view = this.getMainView();
        }

        view.showForm(showParameter);
        // The action is sent through the main view even when the dialog opens on the parent view,
        // and the new page id is recorded so the existence check above finds it.
        this.getMainView().sendFormAction(view);
        this.setProgressPageId(showParameter.getPageId());
    }
}
