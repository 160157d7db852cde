/*
 * Shows the outcome of a payroll-task operation from a JSON context passed in the custom parameter
 * calPayRollTaskContext, and hands that context back to the parent when the form closes.
 * beforeBindData drives the work: it picks visible columns by operation type, loads status
 * options, builds one entry row per valid task from counters in the SWC_PAYROLL_TASK app cache,
 * writes summary HTML and an operation log, sets buttons, then lists failure and skip reasons.
 * Cache keys combine the context's traceId with each task id, so the counters and reasons must be
 * cached before this form opens. beforeDoOperation handles opening approval bills and exporting an
 * error report.
 */
package kd.swc.hsas.formplugin.web.guide;

import com.alibaba.fastjson.JSON;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.property.ComboProp;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.control.Html;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.swc.hsas.business.cal.helper.CalErrorReportExportHelper;
import kd.swc.hsas.business.cal.vo.CalPayRollTaskContext;
import kd.swc.hsbp.business.calstep.CalStepHelper;
import kd.swc.hsbp.business.log.SWCOpLogServiceHelper;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.enums.CalPersonOperationEnum;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.common.vo.CalPayDetailErrorRow;
import kd.swc.hsbp.common.vo.CalPayRollTask;

/**
 * @Description 核算操作结果页面插件
 */
public final class CalOperationResultPlugin extends AbstractFormPlugin {
    private static final Log logger = LogFactory.getLog(CalOperationResultPlugin.class);
    // 薪资核算任务
    private static final String CAL_PAY_ROLL_TASK_NAME = "calpayrolltaskname";

    // 核算记录数
    private static final String CAL_TABLE_COUNT = "caltablecount";

    // 结果描述html0
    private static final String RESULT_HTML0 = "resulthtml0";

    // 结果描述html1
    private static final String RESULT_HTML1 = "resulthtml1";

    // 成功数量
    private static final String SUCCESS_COUNT = "successcount";

    // 失败数量
    private static final String FAIL_COUNT = "failcount";

    // 失败原因html
    private static final String FAIL_HTML = "failhtml";

    // 关闭
    private static final String CLOSE = "close";

    // 前往审核
    private static final String SHOW_APPROVAL = "showapproval";

    // 查看审批单
    private static final String DONOTHING_SHOW_APPROVAL = "donothing_showapproval";

    /**
     * Key of the control shown in place of close and show-approval when create-pay or
     * create-approve had no successful record; see setVisible.
     */
    private static final String BUTTON_AP = "buttonap";

    private static final String DONOTHING_CREAT_EAGENCY = "donothing_createagency";

    // 下载错误明细
    private static final String DOWNERRODETAIL = "downerrodetail";
    // 下载错误报告
    private static final String DOWNLOAD_ERROR_REPORT = "download_error_report";

    /**
     * Everything on the form is filled here, before binding, from the context alone; no field
     * keeps the context, so later events parse it again.
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // The context comes as a JSON string in the show parameter and is parsed into a
        // CalPayRollTaskContext; beforeClosed and downloadErrorReport parse the same string again.
        CalPayRollTaskContext calPayRollTaskContext =
                SerializationUtils.fromJsonString((String) this.getView().getFormShowParameter().getCustomParam("calPayRollTaskContext"), CalPayRollTaskContext.class);
        CalPersonOperationEnum calPersonOperationEnum = calPayRollTaskContext.getCalPersonOperationEnum();
        // 删除和放弃核算时隐藏核算记录数、成功数、失败数，其他操作隐藏状态、人员数、核算结果
        if (calPersonOperationEnum == CalPersonOperationEnum.OP_DELETE
                || calPersonOperationEnum == CalPersonOperationEnum.OP_ABANDON) {
            // The two column groups are exclusive: delete or abandon keeps task status, person
            // count and result, and every other operation keeps the record, success and fail
            // counts.
            getView().setVisible(Boolean.FALSE, "caltablecount", "successcount", "failcount");
        } else {
            getView().setVisible(Boolean.FALSE, "taskstatus", "personcount", "result");
        }

        // Combo options are loaded before createEntry writes the taskstatus value of each row, so
        // those values have items to show.
        setStatusItems();
        createEntry(calPayRollTaskContext);

        // The same traceId also keys the progress counters that createEntry reads, so both results
        // come from one run.
        String traceId = calPayRollTaskContext.getTraceId();
        // 构造校验失败文案
        buildFailMessage(calPayRollTaskContext, traceId);

    }

    // 设置薪酬任务状态项
    private void setStatusItems() {
        // 设置下拉选项
        MainEntityType caltaskType = EntityMetadataCache.getDataEntityType("hsas_calpayrolltask");
        // Options are copied from the taskstatus property of the hsas_calpayrolltask metadata, so
        // this form's combo shows the same name and value pairs as the task entity.
        ComboProp statusProperty = (ComboProp) caltaskType.getProperty("taskstatus");
        List<ValueMapItem> comboItems = statusProperty.getComboItems();

        ComboEdit caltaskstatusCtl = (ComboEdit) this.getControl("taskstatus");
        List<ComboItem> items = new ArrayList<>(comboItems.size());
        for (ValueMapItem item : comboItems) {
            ComboItem comboItem = new ComboItem(item.getName(), item.getValue());
            items.add(comboItem);
        }
        caltaskstatusCtl.setComboItems(items);
    }

    /**
     * Only two operation keys are acted on, and neither cancels the operation; all others get the
     * base behaviour only.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        //操作按钮
        FormOperate formOperate = (FormOperate)args.getSource();
        String operateKey = formOperate.getOperateKey();
        if(SWCStringUtils.equals(DONOTHING_SHOW_APPROVAL,operateKey)){
            //跳转到审批单列表
            jumpApproveBillDetail();
        } else if (SWCStringUtils.equals(DOWNLOAD_ERROR_REPORT, operateKey)) {
            downloadErrorReport();
        }
    }

    // 跳转到审批单列表
    private void jumpApproveBillDetail(){
        // Bill numbers come from the parent view's page cache under approveBillNoList, so the list
        // only opens when the parent stored them there as a JSON array.
        IFormView parentView = getView().getParentView();
        IPageCache pageCache = parentView.getPageCache();

        List<String> approveBillNos = JSON.parseObject(pageCache.get("approveBillNoList"), List.class);
        // With no cached list nothing opens and this form stays open.
        if(approveBillNos==null){
            return;
        }
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId("hsas_approvebill");
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        ListFilterParameter listFilterParameter = new ListFilterParameter();
        parameter.setListFilterParameter(listFilterParameter);
        // The whole number list goes to the list page as defaultApproveBillNo; the list filter
        // parameter itself is left empty.
        parameter.setCustomParam("defaultApproveBillNo",approveBillNos);
        // 设置页面抽屉
        CalStepHelper.setPageDrawer(parentView, parameter);
        // The list opens as a new main tab of the parent; the parent's actions are then sent and
        // this form is closed.
        parentView.showForm(parameter);

        this.getView().sendFormAction(parentView);
        this.getView().close();
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);

        // The context is parsed and serialized again, so the parent gets it back on every close,
        // whichever button closed the form.
        CalPayRollTaskContext calPayRollTaskContext =
                SerializationUtils.fromJsonString((String) this.getView().getFormShowParameter().getCustomParam("calPayRollTaskContext"), CalPayRollTaskContext.class);

        this.getView().returnDataToParent(SerializationUtils.toJsonString(calPayRollTaskContext));
    }

    /**
     * Builds the entry rows and the three totals in a single loop, then passes the totals to the
     * message and button helpers so they all agree.
     */
    private void createEntry(CalPayRollTaskContext calPayRollTaskContext) {
        // 任务进度缓存
        ISWCAppCache appCache = SWCAppCache.get("SWC_PAYROLL_TASK");
        String traceId = calPayRollTaskContext.getTraceId();
        // 创建一个完整的TableValuSetter
        TableValueSetter tableValueSetter = new TableValueSetter(new String[0]);
        // Field order here fixes the order of every addRow array below: name, record count,
        // success, fail, status, person count, result.
        tableValueSetter.addField(CAL_PAY_ROLL_TASK_NAME, new Object[0]);
        tableValueSetter.addField(CAL_TABLE_COUNT, new Object[0]);
        tableValueSetter.addField(SUCCESS_COUNT, new Object[0]);
        tableValueSetter.addField(FAIL_COUNT, new Object[0]);
        tableValueSetter.addField("taskstatus", new Object[0]);
        tableValueSetter.addField("personcount", new Object[0]);
        tableValueSetter.addField("result", new Object[0]);
        // 有效任务按编号倒序排列
        List<CalPayRollTask> validDatas = calPayRollTaskContext.getValidDatas();
        // Rows are sorted by task number in descending order; with numbers 3, 1 and 2 the rows
        // come out 3, 2, 1.
        validDatas = validDatas.stream().sorted((v1, v2) -> v2.getNumber().compareTo(v1.getNumber())).collect(Collectors.toList());
        int sumCount = 0; // 总数
        int sumSuccessCount = 0; // 成功数
        int sumFailCount = 0; // 失败数
        //校验后的薪酬任务
        for (CalPayRollTask calPayRollTask : validDatas) {
            // 从缓存中获取计数器
            HashMap<String, Integer> map = appCache.get("process" + traceId + calPayRollTask.getCalPayRollTaskId(), HashMap.class);
            // A task with no counter map under "process" + traceId + task id gets no row and adds
            // nothing to the totals, yet buildResultMessage still counts it among the valid tasks.
            // For example, tasks with 10 and 5 persons and counters 8/2 and 5/0 give sumCount 15,
            // success 13, fail 2.
            if (map != null) {
                sumCount += calPayRollTask.getCountCalPersons(); // 总数统计
                sumSuccessCount += map.get("successCount"); // 成功数统计
                sumFailCount += map.get("failCount"); // 失败数统计
                tableValueSetter.addRow(new Object[]{
                        calPayRollTask.getName(),
                        calPayRollTask.getCountCalPersons(),
                        map.get("successCount"),
                        map.get("failCount"),
                        calPayRollTask.getTaskStatus(),
                        calPayRollTask.getCalpersoncount(),
                        map.get("successCount") > 0 ? "1" : "0"
                });
            }
        }

        //回写表体
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        // All collected rows are written into entryentity in one batch.
        model.batchCreateNewEntryRow("entryentity", tableValueSetter);

        CalPersonOperationEnum calPersonOperationEnum = calPayRollTaskContext.getCalPersonOperationEnum();
        // 构造结果描述文案
        buildResultMessage(calPayRollTaskContext, sumCount, sumSuccessCount, sumFailCount, calPersonOperationEnum);

        // 根据成功、失败数量设置相关按钮可见性
        setVisible(calPersonOperationEnum, sumSuccessCount, sumFailCount);
    }

    /**
     * The HTML span markup is passed as the first and last format arguments, so the localized
     * texts hold no HTML and the log texts can reuse the same counts without markup.
     */
    private void buildResultMessage(CalPayRollTaskContext calPayRollTaskContext, int sumCount, int sumSuccessCount, int sumFailCount, CalPersonOperationEnum calPersonOperationEnum) {
        List<CalPayRollTask> validDatas = calPayRollTaskContext.getValidDatas();
        int countValidDatas = validDatas.size(); // 有效薪酬任务数量
        List<CalPayRollTask> invalidDatas = calPayRollTaskContext.getInvalidDatas();
        int countInvalidDatas = invalidDatas.size(); // 无效薪酬任务数量

        Html calHtml0 = (Html) this.getControl("resulthtml0");
        Html calHtml1 = (Html) this.getControl("resulthtml1");

        String operationName = calPersonOperationEnum.getOperationName();
        String calHtml0Str = "";
        // 生成审批单时不展示cal0
        if (!CalPersonOperationEnum.OP_CREATEAPPROVE.equals(calPersonOperationEnum)) {
            calHtml0Str = MessageFormat.format(ResManager.loadKDString("{0}本次{1}任务总数 {2} 个，不符合{3}条件的 {4} 个，已跳过{5}。处理耗时{6}。{7}",
                    "CalOperationResultPlugin_2", "swc-hsas-formplugin"), "<span style='font-size:14px;color:#666666'>", operationName,
                    countValidDatas + countInvalidDatas, operationName, countInvalidDatas, operationName, SWCDateTimeUtils.getConsumeTime(calPayRollTaskContext.getStartTime()), "</span>");
        }
        // 若为删除操作无跳过数量提示
        if (CalPersonOperationEnum.OP_DELETE.equals(calPersonOperationEnum)
                || CalPersonOperationEnum.OP_ABANDON.equals(calPersonOperationEnum)) {
            // Delete and abandon replace that text with one counting only valid tasks and
            // reporting 0 skipped; 4 valid and 2 invalid tasks show 4 and 0 instead of 6 and 2.
            calHtml0Str = MessageFormat.format(ResManager.loadKDString("{0}本次{1}任务总数 {2} 个，不符合{3}条件的 {4} 个，已跳过{5}。处理耗时{6}。{7}",
                    "CalOperationResultPlugin_2", "swc-hsas-formplugin"), "<span style='font-size:14px;color:#666666'>", operationName,
                    countValidDatas, operationName, 0, operationName, SWCDateTimeUtils.getConsumeTime(calPayRollTaskContext.getStartTime()), "</span>");
        }
        calHtml0.setConent(calHtml0Str);

        String calHtml1ResultStr = "";

        // Create-approve reports records that did or did not produce an approval bill; every other
        // operation reports successes and failures under the operation name.
        if (CalPersonOperationEnum.OP_CREATEAPPROVE == calPersonOperationEnum) {
            calHtml1ResultStr = MessageFormat.format(ResManager.loadKDString(
                    "{0}已处理 {1} 个任务，共 {2} 条核算记录。{3} 条核算记录已成功生成审批单，{4} 条核算记录生成审批单失败。{5}",
                    "CalOperationResultPlugin_5", "swc-hsas-formplugin"), "<span style='font-size:14px;color:#212121'>",
                    countValidDatas,
                    sumCount,
                    "<span style='font-size:14px;color:#276FF5'>" + sumSuccessCount + ' ' + "</span>",
                    "<span style='font-size:14px;color:#FB2230'>" + sumFailCount + ' ' + "</span>", "</span>");
            MultiLangEnumBridge multiLangEnumBridge = new MultiLangEnumBridge("已处理 {0} 个任务，共 {1} 条核算记录。{2} 条核算记录已成功生成审批单，{3} 条核算记录生成审批单失败。"
                    , "CalOperationResultPlugin_8", "swc-hsas-formplugin");
            // The operation log is written against the parent view with the plain text and the
            // same four counts as the HTML.
            SWCOpLogServiceHelper.addOpLog(getView().getParentView(), calPersonOperationEnum.getOperationKey(), "", multiLangEnumBridge,
                    new String[]{String.valueOf(countValidDatas), String.valueOf(sumCount), String.valueOf(sumSuccessCount), String.valueOf(sumFailCount)});
        } else {
            calHtml1ResultStr = MessageFormat.format(
                    ResManager.loadKDString("{0}已处理 {1} 个任务，共 {2} 条核算记录。{3}成功 {4} 条，{5}失败 {6} 条。{7}",
                            "CalOperationResultPlugin_6", "swc-hsas-formplugin"), "<span style='font-size:14px;color:#212121'>", countValidDatas,
                    sumCount, operationName, "<span style='font-size:14px;color:#276FF5'>" + sumSuccessCount + ' ' + "</span>",
                    operationName, "<span style='font-size:14px;color:#FB2230'>" + sumFailCount + ' ' + "</span>", "</span>");
            MultiLangEnumBridge multiLangEnumBridge = new MultiLangEnumBridge("已处理 {0} 个任务，共 {1} 条核算记录。{2}成功 {3} 条，{4}失败 {5} 条。",
                    "CalOperationResultPlugin_7", "swc-hsas-formplugin");
            // Here the operation name fills two log slots, one before the success count and one
            // before the fail count, matching the six placeholders of the log text.
            SWCOpLogServiceHelper.addOpLog(getView().getParentView(), calPersonOperationEnum.getOperationKey(), "", multiLangEnumBridge,
                    new String[]{String.valueOf(countValidDatas), String.valueOf(sumCount), operationName, String.valueOf(sumSuccessCount), operationName, String.valueOf(sumFailCount)});
        }
        // 若为删除或放弃操作结果文案提示不一样
        if (CalPersonOperationEnum.OP_DELETE.equals(calPersonOperationEnum)
                || CalPersonOperationEnum.OP_ABANDON.equals(calPersonOperationEnum)) {
            // Delete and abandon overwrite the HTML with a task-based wording, but the log already
            // written above keeps the record-based text.
            calHtml1ResultStr = MessageFormat.format(
                    ResManager.loadKDString("{0}已处理 {1} 个任务。任务{2}成功 {3} 个，任务{4}失败 {5} 个。{6}",
                            "CalOperationResultPlugin_11", "swc-hsas-formplugin"), "<span style='font-size:14px;color:#212121'>",
                    countValidDatas, operationName,
                    "<span style='font-size:14px;color:#276FF5'>" + sumSuccessCount + ' ' + "</span>", operationName,
                    "<span style='font-size:14px;color:#FB2230'>" + sumFailCount + ' ' + "</span>", "</span>");
        }
        calHtml1.setConent(calHtml1ResultStr);
    }

    /**
     * Only create-pay and create-approve ever show buttons, and for both the choice turns on
     * whether any record succeeded.
     */
    private void setVisible(CalPersonOperationEnum calPersonOperationEnum, int sumSuccessCount, int sumFailCount) {
        if (CalPersonOperationEnum.OP_CREATEPAY.equals(calPersonOperationEnum)) {
            // With zero successes BUTTON_AP is shown instead of close and show-approval;
            // create-pay never shows show-approval.
            if (sumSuccessCount <= 0) {
                getView().setVisible(Boolean.TRUE, BUTTON_AP);
                getView().setVisible(Boolean.FALSE, CLOSE, SHOW_APPROVAL);
            } else {
                getView().setVisible(Boolean.TRUE, CLOSE);
                getView().setVisible(Boolean.FALSE, SHOW_APPROVAL, BUTTON_AP);
            }
            // 有失败记录时显示错误明细按钮
            if (sumFailCount > 0) {
                getView().setVisible(Boolean.TRUE, DOWNERRODETAIL);
            } else {
                getView().setVisible(Boolean.FALSE, DOWNERRODETAIL);
            }
        } else if (CalPersonOperationEnum.OP_CREATEAPPROVE.equals(calPersonOperationEnum)) {
            // Create-approve always hides the error-detail button; with at least one success it
            // shows close and show-approval.
            if (sumSuccessCount <= 0) {
                getView().setVisible(Boolean.TRUE, BUTTON_AP);
                getView().setVisible(Boolean.FALSE, CLOSE, SHOW_APPROVAL, DOWNERRODETAIL);
            } else {
                getView().setVisible(Boolean.TRUE, CLOSE, SHOW_APPROVAL);
                getView().setVisible(Boolean.FALSE, BUTTON_AP, DOWNERRODETAIL);
            }
            //除去创建审批单与发放 其他按钮隐藏
        } else {
            // All other operations hide close, show-approval and error detail; BUTTON_AP is left
            // as it was.
            getView().setVisible(Boolean.FALSE, CLOSE, SHOW_APPROVAL, DOWNERRODETAIL);
        }

    }

    /**
     * Builds the rows of an error report from per-person failures cached under traceId + '_' +
     * task id + "opfaildetail" for each valid task.
     */
    private void downloadErrorReport() {
        CalPayRollTaskContext calPayRollTaskContext = SerializationUtils.fromJsonString(
                (String) this.getView().getFormShowParameter().getCustomParam("calPayRollTaskContext"),
                CalPayRollTaskContext.class);
        ISWCAppCache appCache = SWCAppCache.get("SWC_PAYROLL_TASK");
        String traceId = calPayRollTaskContext.getTraceId();

        List<Map<String, Object>> rows = new ArrayList<>();
        for (CalPayRollTask calPayRollTask : calPayRollTaskContext.getValidDatas()) {
            List<?> rawDetails = appCache.get(
                    traceId + '_' + calPayRollTask.getCalPayRollTaskId() + "opfaildetail",
                    ArrayList.class);
            // The cached list goes through a fastjson round trip so its elements, in whatever form
            // the cache returns them, become CalPayDetailErrorRow objects.
            List<CalPayDetailErrorRow> details = rawDetails == null
                    ? null
                    : JSON.parseArray(JSON.toJSONString(rawDetails), CalPayDetailErrorRow.class);
            // Tasks with nothing cached are skipped, so one task without details does not stop the
            // others from being exported.
            if (details == null) {
                continue;
            }
            for (CalPayDetailErrorRow d : details) {
                // Each error row becomes one map holding message, task number, task name, file
                // number and employee name.
                Map<String, Object> row = new HashMap<>();
                row.put("errorMessage", d.getErrorMessage());
                row.put("taskNumber", d.getTaskNumber());
                row.put("taskName", d.getTaskName());
                row.put("fileNumber", d.getFileNumber());
                row.put("employeeName", d.getEmployeeName());
                rows.add(row);
            }
        }

        // With no rows at all no file is built and no message is shown.
        if (rows.isEmpty()) {
            return;
        }

        // 表头（LinkedHashMap 保持列顺序）
        LinkedHashMap<String, String> heads = CalErrorReportExportHelper.buildErrorReportHeaders();

        try {
            // The file name is derived from the operation name of the context.
            String opName = calPayRollTaskContext.getCalPersonOperationEnum().getOperationName();
            String fileName = CalErrorReportExportHelper.buildErrorReportFileName(opName);
            String url = CalErrorReportExportHelper.getExportExcelUrl(fileName, rows, heads);
            // A blank URL from the helper also ends without a download or a message.
            if (!SWCStringUtils.isEmpty(url)) {
                this.getView().download(url);
            }
        } catch (IOException e) {
            // Only IOException is caught here; the message goes to the log and the user gets a
            // localized error notification.
            logger.error("downloadErrorReport error:{}", e.getMessage());
            this.getView().showErrorNotification(
                    ResManager.loadKDString("下载错误报告失败，请联系管理员。",
                            "CalOperationResultPlugin_18", "swc-hsas-formplugin"));
        }
    }

    /**
     * Builds failhtml from two sources: operation failure reasons cached per task under traceId +
     * '_' + task id + "opfail", and the skip reasons held in the context.
     */
    private void buildFailMessage(CalPayRollTaskContext calPayRollTaskContext, String traceId) {
        // 汇总各任务的失败原因
        ISWCAppCache appCache = SWCAppCache.get("SWC_PAYROLL_TASK");
        // A set merges the reasons, so the same reason from several tasks is listed once.
        HashSet<String> errorInfoSum = new HashSet<>(16);
        //薪资核算任务
        for (CalPayRollTask calPayRollTask : calPayRollTaskContext.getValidDatas()) {
            HashSet<String> errorInfos =
                    appCache.get(traceId + '_' + calPayRollTask.getCalPayRollTaskId()
                                    + "opfail",
                            HashSet.class);
            if (errorInfos != null) {
                errorInfoSum.addAll(errorInfos);
            }
        }
        // 失败原因html
        Html validateFailHtml = (Html) this.getControl("failhtml");
        StringBuilder desc = new StringBuilder();
        String startDiv;
        String endDiv;
        int i;
        // The heading is written only when there is at least one reason; each reason then gets its
        // own grey line.
        if (errorInfoSum.size() > 0) {
            startDiv = "<div style='margin-left:15px;margin-bottom:10px;'><span style='font-size:14px'>";
            endDiv = "</span></div>";
            desc.append(startDiv).append(ResManager.loadKDString("失败原因：",
                    "CalOperationResultPlugin_0", "swc-hsas-formplugin")).append(endDiv);

            startDiv =
                    "<div style='margin-left:15px;margin-bottom:10px;'><span style='font-size:14px;color:#666666'>";
            i = 1;
            // Items are numbered from 1, as (1) first reason, (2) second reason; a HashSet has no
            // fixed order, so the numbering can differ between openings.
            for (String errorInfo : errorInfoSum) {
                desc.append(startDiv).append(String.format(Locale.ROOT, "（%s）", i++)).append(errorInfo).append(
                        endDiv);
            }
        }
        // 校验未通过的跳过原因
        Set<String> validateCauseOfFailure = calPayRollTaskContext.getValidateCauseOfFailure();
        CalPersonOperationEnum calPersonOperationEnum = calPayRollTaskContext.getCalPersonOperationEnum();
        // Skip reasons are left out for delete and abandon, in line with the 0 skipped shown in
        // resulthtml0 for those operations.
        if (validateCauseOfFailure.size() > 0 && !CalPersonOperationEnum.OP_DELETE.equals(calPersonOperationEnum)
                && !CalPersonOperationEnum.OP_ABANDON.equals(calPersonOperationEnum)) {
            startDiv = "<div style='margin-left:15px;margin-bottom:10px;'><span style='font-size:14px'>";
            endDiv = "</span></div>";
            desc.append(startDiv)
                    .append(ResManager.loadKDString("跳过原因：", "CalOperationResultPlugin_1", "swc-hsas-formplugin"))
                    .append(endDiv);

            startDiv =
                    "<div style='margin-left:15px;margin-bottom:10px;'><span style='font-size:14px;color:#666666'>";
            // Numbering starts again at 1 for the skip list.
            i = 1;
            for (String validateMessage : validateCauseOfFailure) {
                desc.append(startDiv).append(String.format(Locale.ROOT, "（%s）", i++)).append(validateMessage)
                        .append(endDiv);
            }
        }
        // When both lists are empty, failhtml is left with whatever content it already had.
        if (SWCStringUtils.isNotEmpty(desc.toString())) {
            validateFailHtml.setConent(desc.toString());
        }
    }
}
