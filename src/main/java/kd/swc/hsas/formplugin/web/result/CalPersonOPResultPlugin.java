/*
 * Shows the outcome of a background payroll-calculation operation and lets the user open the list
 * of failed records. When the form is created, it reads the task id and operation name passed in
 * by the caller. During binding it fetches the task's custom result data, builds a title and an
 * HTML summary from the counts, and keeps the parsed failure list in a field. When "more" is
 * clicked, that list is turned into an OperationResult in the page cache, and the platform's
 * standard operation-result form is opened as a modal dialog to display it.
 */
package kd.swc.hsas.formplugin.web.result;

import java.text.MessageFormat;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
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
import kd.bos.form.control.Control;
import kd.bos.form.control.Html;
import kd.bos.form.control.Label;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.hr.hbp.business.bgtask.HRBackgroundTaskHelper;
import kd.hr.hbp.business.bgtask.TaskResult;
import kd.swc.hsas.business.progress.CalPersonOPFailDetail;

public class CalPersonOPResultPlugin extends AbstractFormPlugin {

    private static final String BTN_MORE = "btnmore";
    private static final String BTN_CLOSE = "donothing_close";

    /**
     * Set in afterCreateNewData and read in afterBindData, so the create hook must run before
     * binding.
     */
    private String taskId;
    private String opName;
    /**
     * Stays null when the task reported no failure details; showMore reloads this field from the
     * task result before setFailMessageToCache reads it.
     */
    private List<CalPersonOPFailDetail> failDetailList;

    @Override
    public void initialize() {
        addClickListeners(BTN_MORE, BTN_CLOSE);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        FormShowParameter param = this.getView().getFormShowParameter();
        taskId = (String) param.getCustomParam("taskId");
        opName = (String) param.getCustomParam("opName");
    }

    @Override
    public void afterBindData(EventObject e) {
        TaskResult taskResult = HRBackgroundTaskHelper.getInstance().getTaskResult(taskId);
        Map<String, Object> customData = taskResult != null ? taskResult.getCustomData() : null;
        // With no task result or no custom data, the title and summary stay at their design-time
        // content and the "more" button stays visible.
        if (customData == null) {
            return;
        }

        int total = toInt(customData.get("total"));
        int failCount = toInt(customData.get("fail"));
        // Failures are subtracted from the total rather than read directly, so a total of 10 with
        // 3 failures shows 7 successes; a missing count becomes 0 through toInt.
        int successCount = total - failCount;
        boolean hasError = Boolean.TRUE.equals(customData.get("hasError"));

        // 反序列化失败明细
        String failDetailJson = (String) customData.get("failDetailJson");
        if (failDetailJson != null && !failDetailJson.isEmpty()) {
            failDetailList = SerializationUtils.fromJsonStringToList(failDetailJson, CalPersonOPFailDetail.class);
        }

        // Falls back to a localized generic "operation" label when the caller passes no name;
        // showMore uses the same fallback.
        String opLabel = opName != null ? opName : ResManager.loadKDString("操作", "CalPersonOPResultPlugin_1", "swc-hsas-formplugin");

        Label ftitleCtrl = (Label) this.getControl("ftitle");
        if (ftitleCtrl != null) {
            ftitleCtrl.setText(MessageFormat.format(ResManager.loadKDString("{0}结果", "CalPersonOPResultPlugin_6", "swc-hsas-formplugin"), opLabel));
        }

        String summaryHtml;
        // The error branch reports processed against total (the finish count over the total) and
        // appends the error message in red after a line break; the normal branch shows only the
        // total and the success and failure counts.
        if (hasError) {
            String errorMsg = customData.get("errorMsg") != null ? customData.get("errorMsg").toString() : "";
            summaryHtml = MessageFormat.format(
                    ResManager.loadKDString("{0}执行过程中发生异常，已处理 {1}/{2} 条。{3}成功 {4} 条，失败 {5} 条。{6}", "CalPersonOPResultPlugin_8", "swc-hsas-formplugin"),
                    opLabel,
                    toInt(customData.get("finish")),
                    total,
                    "<br/>",
                    successCount,
                    failCount,
                    "<br/><span style=\"color:red\">" + errorMsg + "</span>");
        } else {
            // The empty-string arguments fill template slots {0}, {4} and {6} with nothing, and
            // {3} inserts a line break.
            summaryHtml = MessageFormat.format(
                    ResManager.loadKDString("{0}本次{1}核算记录总数 {2} 条。{3}{4}成功 {5} 条，{6}失败 {7} 条。", "CalPersonOPResultPlugin_7", "swc-hsas-formplugin"),
                    "",
                    opLabel,
                    total,
                    "<br/>",
                    "",
                    successCount,
                    "",
                    failCount);
        }

        Html fcontentCtrl = (Html) this.getControl("fcontent");
        if (fcontentCtrl != null) {
            fcontentCtrl.setConent(summaryHtml);
        }

        // Without failure details there is nothing for the detail form to show, so the button is
        // hidden.
        if (failDetailList == null || failDetailList.isEmpty()) {
            this.getView().setVisible(false, BTN_MORE);
        }
    }

    @Override
    public void click(EventObject evt) {
        String key = ((Control) evt.getSource()).getKey();
        if (BTN_MORE.equals(key)) {
            showMore();
        } else if (BTN_CLOSE.equals(key)) {
            this.getView().close();
        }
    }

    private void showMore() {
        IFormView view = this.getView();
        FormShowParameter showParam = view.getFormShowParameter();
        taskId = (String) showParam.getCustomParam("taskId");
        opName = (String) showParam.getCustomParam("opName");
        failDetailList = loadFailDetailList(taskId);
        setFailMessageToCache(view);
        FormShowParameter parameter = new FormShowParameter();
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setFormId("ide_showoperationresult");
        // The operation name is passed as the "operateName" custom parameter of the opened form.
        String opLabel = opName != null ? opName : ResManager.loadKDString("操作", "CalPersonOPResultPlugin_1", "swc-hsas-formplugin");
        parameter.setCustomParam("operateName", opLabel);
        view.showForm(parameter);
    }

    /**
     * Builds one Error-level entry per failure, titled with the operation name or an empty string,
     * and serializes the whole OperationResult with complex properties included under the
     * "operationresult" page-cache key, which is then read by the form opened in showMore.
     */
    private void setFailMessageToCache(IFormView view) {
        IPageCache pageCache = view.getService(IPageCache.class);
        DataEntitySerializerOption option = new DataEntitySerializerOption();
        option.setIncludeComplexProperty(true);
        OperationResult operationResult = new OperationResult();
        List<OperateErrorInfo> allErrorInfo = operationResult.getAllErrorInfo();

        if (failDetailList != null) {
            String opLabel = opName != null ? opName : "";
            for (CalPersonOPFailDetail detail : failDetailList) {
                OperateErrorInfo errorInfo = new OperateErrorInfo();
                String msg;
                // A person id of -1 marks a failure that is not tied to one person, so only the
                // raw message is used; otherwise the message reads "name（file number）:message".
                if (detail.getPersonId() == -1) {
                    msg = detail.getErrorMsg();
                } else {
                    msg = detail.getPersonName() + "（" + detail.getFileNumber() + "）:" + detail.getErrorMsg();
                }
                errorInfo.setMessage(msg);
                errorInfo.setTitle(opLabel);
                errorInfo.setErrorLevel(String.valueOf(ErrorLevel.Error));
                allErrorInfo.add(errorInfo);
            }
        }

        String serialResult = DataEntitySerializer.serializerToString(operationResult, option);
        pageCache.put("operationresult", serialResult);
    }

    private static List<CalPersonOPFailDetail> loadFailDetailList(String id) {
        TaskResult taskResult = HRBackgroundTaskHelper.getInstance().getTaskResult(id);
        Map<String, Object> customData = taskResult != null ? taskResult.getCustomData() : null;
        String json = customData != null ? (String) customData.get("failDetailJson") : null;
        return json != null && !json.isEmpty() ? SerializationUtils.fromJsonStringToList(json, CalPersonOPFailDetail.class) : null;
    }

    /**
     * Any non-Number value, including null or a numeric string, yields 0, and fractional values
     * are truncated by intValue.
     */
    private static int toInt(Object val) {
        if (val instanceof Number) {
            return ((Number) val).intValue();
        }
        return 0;
    }
}
