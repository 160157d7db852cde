// Stand-in for the HR background task helper: tasks of the host run, their progress, result data,
// end state and progress pages; every report is logged. A created task whose type names a task class
// in its metadata runs at once on the calling thread.
package kd.hr.hbp.business.bgtask;

import java.util.Map;

import kd.bos.form.IFormView;
import kd.bos.host.Host;
import kd.bos.schedule.api.TaskInfo;

public class HRBackgroundTaskHelper {
    private static final HRBackgroundTaskHelper INSTANCE = new HRBackgroundTaskHelper();

    public static HRBackgroundTaskHelper getInstance() {
        return INSTANCE;
    }

    public void feedbackProgress(String taskId, int progress, String desc, Map<String, Object> customData) {
        Host.Task task = Host.task(taskId);
        task.progress = progress;
        task.desc = desc;
        if (customData != null) {
            task.customData = customData;
        }
        Host.log("task " + taskId, "progress " + progress, customData);
    }

    public TaskResult getTaskResult(String taskId) {
        Host.Task task = Host.existingTask(taskId);
        return task == null ? null : new TaskResult(task.customData, task.progress);
    }

    public TaskInfo getTaskInfo(String taskId) {
        Host.Task task = Host.existingTask(taskId);
        return task == null ? null : new TaskInfo(task);
    }

    public void confirmEndTask(String taskId, String status) {
        Host.Task task = Host.task(taskId);
        task.end = true;
        task.status = status;
        Host.log("task " + taskId, "end", status);
    }

    public void showBaskgroundTask(String taskId) {
        Host.log("task " + taskId, "background", null);
    }

    public void setProgressPageId(IFormView mainView, String taskId, String pageId) {
        mainView.getPageCache().put("progresspage_" + taskId, pageId);
    }

    public void removeProgressPageId(IFormView mainView, String taskId) {
        mainView.getPageCache().remove("progresspage_" + taskId);
    }

    /** Creates a floating background task of the page and returns its id. */
    public String createBaskgroundTask(String taskType, String name, boolean showProgress, String pageId,
        Map<String, Object> customData) {
        String taskId = taskType + "_" + Host.newPageId();
        Host.Task task = Host.task(taskId);
        task.customData = customData;
        Host.log("task " + taskId, "create " + name, customData);
        return taskId;
    }

    /** Ends a task with a status such as COMPLETED or FAILED. */
    public void feedbackStatus(String taskId, String status, String desc, Map<String, Object> customData) {
        Host.Task task = Host.task(taskId);
        task.status = status;
        task.end = true;
        if (customData != null) {
            task.customData = customData;
        }
        Host.log("task " + taskId, "status " + status, desc);
    }

    /** Creates a task of the host run carrying its parameters; answers its id. */
    public String createBaskgroundTask(String taskType, String name, boolean showInMain, String mainPageId,
        String pageId, Map<String, Object> params) {
        String taskId = taskType + "_" + Host.newPageId();
        Host.Task task = Host.task(taskId);
        task.params.putAll(params);
        task.desc = name;
        Host.log("task " + taskId, "create " + name, null);
        run(taskType, task);
        return taskId;
    }

    /**
     * Runs the task class that the task type's metadata names ("taskClass" in forms/<type>.json) on
     * the calling thread, as the scheduler would, and ends the task as completed unless it ended itself.
     */
    private static void run(String taskType, Host.Task task) {
        kd.bos.host.Metadata.FormMeta meta = kd.bos.host.Metadata.form(taskType);
        String taskClass = meta == null ? null : meta.raw.getString("taskClass");
        if (taskClass != null) {
            kd.bos.schedule.executor.AbstractTask job = Host.newInstance(taskClass, "background task");
            job.setTaskId(task.id);
            job.execute(kd.bos.context.RequestContext.get(), task.params);
            task.end = true;
            task.status = "RUNNING".equals(task.status) ? "COMPLETED" : task.status;
            Host.log("task " + task.id, "end", task.status);
        }
    }
}
