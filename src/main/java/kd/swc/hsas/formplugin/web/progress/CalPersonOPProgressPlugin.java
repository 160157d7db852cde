/*
 * Drives a modal progress form for a background task. The task id and operation name come from the
 * form's custom parameters, and the counters are read fresh from the task's custom data through
 * HRBackgroundTaskHelper on every call. initialize wires the progress bar and the two buttons, and
 * afterCreateNewData shows the first counts and starts the bar. onProgress then updates the label
 * and percentage on each tick and closes the form once the work completes or reports an error.
 * Every close goes through beforeClosed, which returns a result map to the parent or leaves the
 * task in the background, and then unregisters the progress page from the main view.
 */
package kd.swc.hsas.formplugin.web.progress;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.api.TaskInfo;
import kd.hr.hbp.business.bgtask.HRBackgroundTaskHelper;
import kd.hr.hbp.business.bgtask.TaskResult;

/**
 * 人员操作进度展示插件
 */
public class CalPersonOPProgressPlugin extends AbstractFormPlugin implements ProgresssListener {
    private static final Log LOGGER = LogFactory.getLog(CalPersonOPProgressPlugin.class);

    @Override
    public void initialize() {
        LOGGER.info("CalPersonOPProgressPlugin.initialize, taskId={}, opName={}", getTaskId(), getOpName());
        // Both button keys must be registered here, or click never receives them.
        addClickListeners("cancelop", "tobackground");
        ProgressBar progressbar = (ProgressBar) this.getControl("progressbarap");
        if (progressbar != null) {
            // Registering this plugin as the listener is what routes the bar's progress callbacks
            // to onProgress.
            progressbar.addProgressListener(this);
        } else {
            LOGGER.warn("CalPersonOPProgressPlugin.initialize: progressbarap control is NULL!");
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        getView();
        Map<String, Object> customData = getCustomData();
        // Missing task data is treated as 0 of 0, so the label still renders.
        int finish = customData != null ? toInt(customData.get("finish")) : 0;
        int total = customData != null ? toInt(customData.get("total")) : 0;
        LOGGER.info("CalPersonOPProgressPlugin.afterCreateNewData: taskId={}, opName={}, customData={}, finish={}, total={}",
            getTaskId(), getOpName(), customData, finish, total);
        updateProgressLabel(finish, total);

        ProgressBar progress = (ProgressBar) this.getControl("progressbarap");
        if (progress != null) {
            // The bar is started only after the label is filled, and onProgress stops it once the
            // task is done.
            progress.start();
            LOGGER.info("CalPersonOPProgressPlugin.afterCreateNewData: progressbar started");
        } else {
            LOGGER.warn("CalPersonOPProgressPlugin.afterCreateNewData: progressbarap control is NULL!");
        }
    }

    @Override
    public void onProgress(ProgressEvent evt) {
        IFormView view = getView();
        String taskId = getTaskId();
        Map<String, Object> customData = getCustomData();

        // Without task data there is nothing to compute, so the form stays open and waits for a
        // later tick.
        if (customData == null) {
            LOGGER.warn("CalPersonOPProgressPlugin.onProgress: customData is NULL, taskId={}, evt={}",
                taskId, evt != null ? "not_null" : "null");
            return;
        }

        int total = toInt(customData.get("total"));
        int finished = toInt(customData.get("finish"));
        int failCount = toInt(customData.get("fail"));
        boolean hasError = Boolean.TRUE.equals(customData.get("hasError"));

        // The percentage is an integer rounded down: 37 finished of 150 gives 3700 / 150 = 24. A
        // total of 0 yields 0 instead of dividing by zero, so such a task can only close here
        // through hasError.
        int importProgress = total > 0 ? finished * 100 / total : 0;
        LOGGER.info("CalPersonOPProgressPlugin.onProgress: taskId={}, total={}, finished={}, fail={}, hasError={}, importProgress={}%, evt={}",
            taskId, total, finished, failCount, hasError, importProgress, evt != null ? "not_null" : "null");

        updateProgressLabel(finished, total);

        if (evt != null) {
            evt.setProgress(importProgress);
            LOGGER.info("CalPersonOPProgressPlugin.onProgress: evt.setProgress({}) called", importProgress);
        } else {
            LOGGER.warn("CalPersonOPProgressPlugin.onProgress: evt is NULL, cannot set progress!");
        }

        // An error ends the wait early, even when the percentage is still below 100.
        if (importProgress >= 100 || hasError) {
            LOGGER.info("CalPersonOPProgressPlugin.onProgress: task DONE, progress={}%, hasError={}, closing",
                importProgress, hasError);
            ProgressBar progress = (ProgressBar) this.getControl("progressbarap");
            if (progress != null) {
                // The bar is stopped before the view closes, so it does not keep ticking.
                progress.stop();
            }
            view.close();
        }
    }

    private String getOpName() {
        return (String) getView().getFormShowParameter().getCustomParam("opName");
    }

    private String getTaskId() {
        return (String) getView().getFormShowParameter().getCustomParam("taskId");
    }

    /**
     * Returns null when the task id is missing, when the task has no result yet, or when the
     * result carries no custom data; every caller checks for null.
     */
    private Map<String, Object> getCustomData() {
        String taskId = getTaskId();
        if (taskId == null) {
            LOGGER.warn("CalPersonOPProgressPlugin.getCustomData: taskId is NULL!");
            return null;
        }
        TaskResult taskResult = HRBackgroundTaskHelper.getInstance().getTaskResult(taskId);
        if (taskResult == null) {
            LOGGER.warn("CalPersonOPProgressPlugin.getCustomData: taskResult is NULL for taskId={}", taskId);
            return null;
        }
        Map<String, Object> customData = taskResult.getCustomData();
        if (customData == null) {
            LOGGER.warn("CalPersonOPProgressPlugin.getCustomData: customData is NULL for taskId={}, taskResult={}",
                taskId, taskResult);
        }
        return customData;
    }

    /**
     * Anything that is not a Number, including null or a numeric string, counts as 0. A Long is
     * narrowed with intValue.
     */
    private static int toInt(Object val) {
        if (val instanceof Number) {
            return ((Number) val).intValue();
        }
        return 0;
    }

    @Override
    public void click(EventObject evt) {
        String controlKey = ((Control) evt.getSource()).getKey();
        LOGGER.info("CalPersonOPProgressPlugin.click: controlKey={}", controlKey);
        if ("cancelop".equals(controlKey)) {
            String taskId = getTaskId();
            HRBackgroundTaskHelper taskHelper = HRBackgroundTaskHelper.getInstance();

            // 标记取消状态
            Map<String, Object> customData = getCustomData();
            // The current counters are copied, so the cancel flag is added alongside them instead
            // of replacing them.
            Map<String, Object> newCustomData = customData != null
                ? new HashMap<>(customData) : new HashMap<>(4);
            newCustomData.put("cancelled", true);
            // The task is reported at 100 with the flag before the view closes. beforeClosed reads
            // the custom data again, finds cancelled, and returns the partial counts.
            taskHelper.feedbackProgress(taskId, 100, "", newCustomData);
            LOGGER.info("CalPersonOPProgressPlugin.click: cancel triggered, taskId={}", taskId);

            getView().close();
        } else if ("tobackground".equals(controlKey)) {
            LOGGER.info("CalPersonOPProgressPlugin.click: tobackground, taskId={}", getTaskId());
            // The task is handed to the background task list. When beforeClosed then finds it
            // still running, it only shows it there again.
            HRBackgroundTaskHelper.getInstance().showBaskgroundTask(getTaskId());
            getView().close();
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent evt) {
        HRBackgroundTaskHelper taskHelper = HRBackgroundTaskHelper.getInstance();
        String taskId = getTaskId();
        Map<String, Object> customData = getCustomData();
        boolean isCancelled = customData != null
            && Boolean.TRUE.equals(customData.get("cancelled"));
        boolean hasError = customData != null
            && Boolean.TRUE.equals(customData.get("hasError"));

        LOGGER.info("CalPersonOPProgressPlugin.beforeClosed: taskId={}, isCancelled={}, hasError={}, customData={}",
            taskId, isCancelled, hasError, customData);

        // Cancellation is checked first. A cancelled task returns its counters and failure JSON,
        // whether or not it has ended.
        if (isCancelled) {
            // 手动取消：返回详细结果数据给操作界面
            Map<String, Object> returnData = new HashMap<>(8);
            returnData.put("success", true);
            returnData.put("taskId", taskId);
            returnData.put("opName", getOpName());
            returnData.put("cancelled", true);
            if (customData != null) {
                returnData.put("finish", customData.get("finish"));
                returnData.put("total", customData.get("total"));
                returnData.put("fail", customData.get("fail"));
                returnData.put("failDetailJson", customData.get("failDetailJson"));
            }
            this.getView().returnDataToParent(returnData);
        } else {
            // 检查任务是否已完成
            TaskInfo taskInfo = taskHelper.getTaskInfo(taskId);
            // A task whose info can no longer be found is treated as ended.
            boolean isEnd = taskInfo == null || taskInfo.isTaskEnd();
            if (isEnd) {
                if (taskInfo != null) {
                    // The end is confirmed using the status the task itself reported.
                    taskHelper.confirmEndTask(taskId, taskInfo.getStatus());
                }

                Map<String, Object> returnData = new HashMap<>(4);
                returnData.put("success", true);
                returnData.put("taskId", taskId);
                returnData.put("opName", getOpName());
                // The error fields are added only for a failed run; a clean finish returns just
                // success, taskId and opName.
                if (hasError) {
                    returnData.put("hasError", true);
                    returnData.put("errorMsg", customData != null ? customData.get("errorMsg") : null);
                }
                this.getView().returnDataToParent(returnData);
            } else {
                // A task that is still running returns no data and is shown in the background task
                // list instead.
                taskHelper.showBaskgroundTask(taskId);
            }
        }
        IFormView mainView = this.getView().getMainView();
        if (mainView != null) {
            // This runs after every branch, so the main view stops tracking this page as the
            // task's progress form.
            taskHelper.removeProgressPageId(mainView, taskId);
        }
    }

    private void updateProgressLabel(int finished, int total) {
        Label lblprogress = (Label) this.getControl("lblprogress");
        if (lblprogress != null) {
            // For example, finished 12 and total 40 gives the operation name followed by 12/40.
            String text = String.format("%s分批处理中，已完成 %d/%d张", getOpName(), finished, total);
            lblprogress.setText(text);
        }
    }

}
