/*
 * Handles a background task entry of this kind. A running task opens the progress form
 * hsas_calpersonopprogress, and an ended task opens the bos_operationresult form. The progress
 * form receives the job's parameters plus taskId, which CalPersonOPProgressPlugin reads back. The
 * result form's title and error lists are built from the counters in the task's custom data and
 * from its JSON list of CalPersonOPFailDetail entries. The same failures are also stored as a
 * serialized OperationResult in the parent view's page cache.
 */
package kd.swc.hsas.formplugin.web.progress;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.serialization.DataEntitySerializer;
import kd.bos.dataentity.serialization.DataEntitySerializerOption;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.hr.hbp.business.bgtask.HRBackgroundTaskHelper;
import kd.hr.hbp.business.bgtask.TaskResult;
import kd.hr.hbp.formplugin.web.bgtask.AbstractBizTaskClick;
import kd.swc.hsas.business.progress.CalPersonOPFailDetail;

public class CalPersonOPTaskClick extends AbstractBizTaskClick {
    @Override
    protected void excuteOnRunningTask(IFormView parentView) {
        // The parent's handling runs first, and then the progress form opens over the given view.
        super.excuteOnRunningTask(parentView);
        showProgressForm(parentView);
    }

    @Override
    protected void excuteOnEndTask(IFormView parentView) {
        super.excuteOnEndTask(parentView);
        showResultForm(parentView);
    }

    private void showProgressForm(IFormView view) {
        // Skips opening a second progress form when one is already registered.
        if (isExistProgressForm()) {
            return;
        }
        Map<String, Object> customParams = getJobFormInfo().getParams();
        // taskId is put into the job's parameter map, which becomes the progress form's custom
        // params, where the plugin reads taskId and opName.
        customParams.put("taskId", getTaskId());
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setFormId("hsas_calpersonopprogress");
        showParameter.setCustomParams(customParams);
        view.showForm(showParameter);
        getMainView().sendFormAction(view);
        // CalPersonOPProgressPlugin removes this recorded page id with removeProgressPageId when
        // it closes.
        setProgressPageId(showParameter.getPageId());
    }

    private void showResultForm(IFormView view) {
        String taskId = getTaskId();
        HRBackgroundTaskHelper taskHelper = HRBackgroundTaskHelper.getInstance();
        TaskResult taskResult = taskHelper.getTaskResult(taskId);
        Map<String, Object> customData = (taskResult != null) ? taskResult.getCustomData() : null;

        // 从 CustomParams 获取操作名称
        Map<String, Object> customParams = getJobFormInfo().getParams();
        String opName = customParams != null ? (String) customParams.get("opName") : null;
        // Without an opName parameter, the generic label 操作 is used in titles and messages.
        String opLabel = opName != null ? opName : "操作";

        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("bos_operationresult");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setShowTitle(false);

        // If the task left no custom data, the result form opens with no title or error
        // parameters.
        if (customData != null) {
            int total = toInt(customData.get("total"));
            int failCount = toInt(customData.get("fail"));
            int successCount = toInt(customData.get("success"));
            boolean hasError = Boolean.TRUE.equals(customData.get("hasError"));
            boolean isCancelled = Boolean.TRUE.equals(customData.get("cancelled"));

            String title;
            if (isCancelled) {
                // For example, total 10 and finish 6 give 4 unprocessed. MessageFormat groups
                // large numbers, so 1200 appears as 1,200.
                int unprocessed = total - toInt(customData.get("finish"));
                title = MessageFormat.format("{0}已取消，已处理 {1}/{2} 条。成功 {3} 条，失败 {4} 条，未处理 {5} 条。",
                    opLabel, toInt(customData.get("finish")), total, successCount, failCount, unprocessed);
            } else if (hasError) {
                String errorMsg = customData.get("errorMsg") != null ? customData.get("errorMsg").toString() : "";
                title = MessageFormat.format("{0}执行异常，已处理 {1}/{2} 条。成功 {3} 条，失败 {4} 条。",
                    opLabel, toInt(customData.get("finish")), total, successCount, failCount);
                // The error text is appended on its own line under the summary, and only when it
                // is present.
                if (!errorMsg.isEmpty()) {
                    title += "\n" + errorMsg;
                }
            } else {
                title = MessageFormat.format("{0}完成，共 {1} 条。成功 {2} 条，失败 {3} 条。",
                    opLabel, total, successCount, failCount);
            }
            showParameter.setCustomParam("title", title);

            // 构建错误明细文本
            StringBuilder errorMsg = new StringBuilder();
            String failDetailJson = (String) customData.get("failDetailJson");
            List<String> failMessages = new ArrayList<>();
            if (failDetailJson != null && !failDetailJson.isEmpty()) {
                List<CalPersonOPFailDetail> failDetailList = SerializationUtils
                    .fromJsonStringToList(failDetailJson, CalPersonOPFailDetail.class);
                for (CalPersonOPFailDetail detail : failDetailList) {
                    if (errorMsg.length() > 0) errorMsg.append("<br/>");
                    String msg;
                    // personId -1 marks an error that belongs to no person, so it is shown without
                    // name and file number. Other entries read as name（file number）：message.
                    if (detail.getPersonId() == -1L) {
                        msg = detail.getErrorMsg();
                    } else {
                        msg = detail.getPersonName() + "（" + detail.getFileNumber() + "）：" + detail.getErrorMsg();
                    }
                    errorMsg.append(msg);
                    failMessages.add(msg);
                }
            }

            // Messages are joined with <br/>. The prefix is added only when there is at least one
            // message; otherwise errorMsg is an empty string.
            String errorMsgStr = errorMsg.length() > 0 ? ("<>" + errorMsg) : "";
            showParameter.setCustomParam("errorMsg", errorMsgStr);
            // hasMore follows the fail counter, not the length of the parsed detail list.
            showParameter.setCustomParam("hasMore", failCount > 0);
            showParameter.setCustomParam("operateName", opLabel);
            showParameter.setCustomParam("failList", failMessages);

            // 将失败明细放入 PageCache
            if (failCount > 0) {
                // This is gated on the fail counter rather than on the JSON, so a failure count
                // with no details still caches an empty OperationResult.
                setFailMessageToPageCache(view, failDetailJson, opLabel);
            }
        }
        view.showForm(showParameter);
        getMainView().sendFormAction(view);
        // The task is confirmed as ended only after the result form has been requested.
        taskHelper.confirmEndTask(taskId, "success");
    }

    /**
     * 使用特定的key用来存储失败数据
     */
    private void setFailMessageToPageCache(IFormView view, String failDetailJson, String opLabel) {
        // The failures are rebuilt as OperateErrorInfo entries of a new OperationResult. It is
        // serialized with complex properties included and stored under the operationresult key of
        // the given view's page cache.
        IPageCache pageCache = view.getService(IPageCache.class);

        DataEntitySerializerOption option = new DataEntitySerializerOption();
        option.setIncludeComplexProperty(true);
        OperationResult operationResult = new OperationResult();
        List<OperateErrorInfo> allErrorInfo = operationResult.getAllErrorInfo();

        if (failDetailJson != null && !failDetailJson.isEmpty()) {
            List<CalPersonOPFailDetail> failDetailList = SerializationUtils
                .fromJsonStringToList(failDetailJson, CalPersonOPFailDetail.class);
            for (CalPersonOPFailDetail detail : failDetailList) {
                OperateErrorInfo errorInfo = new OperateErrorInfo();
                // personId == -1 表示任务级错误，不显示人员信息
                if (detail.getPersonId() == -1L) {
                    errorInfo.setMessage(detail.getErrorMsg());
                } else {
                    // Failures tied to a person are prefixed with the operation label and 失败. The
                    // person is identified by pkValue rather than in the text.
                    errorInfo.setMessage(opLabel + "失败：" + detail.getErrorMsg());
                }
                errorInfo.setTitle(opLabel);
                errorInfo.setPkValue(detail.getPersonId());
                // Every entry is recorded at the Error level, whatever caused it.
                errorInfo.setErrorLevel(String.valueOf(ErrorLevel.Error));
                allErrorInfo.add(errorInfo);
            }
        }

        pageCache.put("operationresult", DataEntitySerializer.serializerToString(operationResult, option));
    }

    /**
     * Same conversion as in the progress plugin: null and non-numbers count as 0, and a Long is
     * narrowed with intValue.
     */
    private static int toInt(Object val) {
        if (val instanceof Number) {
            return ((Number) val).intValue();
        }
        return 0;
    }
}
