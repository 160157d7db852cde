// Stand-in for the scheduler's task-click handler base: what a handler knows of the clicked task,
// the views it opens forms on, and the progress page it registered.
package kd.bos.schedule.form;

import kd.bos.form.IFormView;
import kd.bos.host.Host;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.event.ClickEventArgs;

public abstract class AbstractTaskClick {
    private JobFormInfo jobFormInfo;
    private String taskId;
    private IFormView mainView;
    private IFormView parentView;

    /** Host: hands the handler the clicked task and its views, as the scheduler does. */
    public void hostSetup(JobFormInfo jobFormInfo, String taskId, IFormView mainView, IFormView parentView) {
        this.jobFormInfo = jobFormInfo;
        this.taskId = taskId;
        this.mainView = mainView;
        this.parentView = parentView;
    }

    public abstract void click(ClickEventArgs args);

    public boolean release() {
        return queryTask().isTaskEnd();
    }

    public JobFormInfo getJobFormInfo() {
        return jobFormInfo;
    }

    public String getTaskId() {
        return taskId;
    }

    public IFormView getMainView() {
        return mainView;
    }

    public IFormView getParentView() {
        return parentView;
    }

    public TaskInfo queryTask() {
        return new TaskInfo(Host.task(taskId));
    }

    private String progressKey() {
        return "progresspage_" + taskId;
    }

    public boolean isExistProgressForm() {
        String pageId = mainView.getPageCache().get(progressKey());
        return pageId != null && Host.view(pageId) != null && !Host.view(pageId).isClosed();
    }

    public void setProgressPageId(String pageId) {
        mainView.getPageCache().put(progressKey(), pageId);
    }
}
