/*
 * Drives the calculate, roll-back and view-calculation-history operations on a list of payroll
 * calculation tasks. Before an operation runs, beforeDoOperation validates each selected task and
 * signals failure by setting an error message and CancelEnum.Cancel on it instead of throwing.
 * execute then opens a confirm form whose close callback uses the form id as action id.
 * closedCallBack routes the returned data to a check-wait page or a progress page, which read
 * results and parameters from app caches keyed by a cache UUID. The current operation, the task
 * context, the lock release and the trace id come from the inherited AbstractCalPayRollTaskList.
 */
package kd.swc.hsas.formplugin.web.guide;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.business.cal.check.SalaryCalCheckService;
import kd.swc.hsas.business.cal.helper.CalHelper;
import kd.swc.hsas.business.cal.helper.CalPayRollTaskCalHelper;
import kd.swc.hsas.business.cal.helper.CalTableCalHelper;
import kd.swc.hsas.business.calpayrolltask.CalPayrollTaskHelper;
import kd.swc.hsas.business.salarydeatilresult.helper.SalaryDetailResultListHelper;
import kd.swc.hsbp.business.calstep.CalStepHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.cache.SWCPageCache;
import kd.swc.hsbp.common.constants.CalConstants;
import kd.swc.hsbp.common.enums.CalPersonOperationEnum;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCListUtils;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.common.vo.CalPayRollTask;

import org.apache.commons.lang.exception.ExceptionUtils;

/**
 * @Description 薪资核算_核算任务
 */
public final class CalPayrollTaskCalList extends AbstractCalPayRollTaskList {
    /**
     * Records how long the calculate validation takes per task, plus errors from parameter polling
     * and the permission lookup.
     */
    private static final Log logger = LogFactory.getLog(CalPayrollTaskCalList.class);

    /**
     * 返回数据中部分已计算人员计算规则变更标识的键
     */
    private static final String KEY_HAS_PARTIAL_CALED_CALRULE_CHANGE = "hasPartialCaledCalRuleChange";

    /**
     * The three operations this list reacts to; hasPerm, operationMutex, execute and
     * beforeDoOperation switch over the same set, so a new entry here needs a case in each.
     */
    @Override
    protected List<CalPersonOperationEnum> operationKey() {
        List<CalPersonOperationEnum> calPersonOperationEnums = new ArrayList<>();
        calPersonOperationEnums.add(CalPersonOperationEnum.OP_CAL);
        calPersonOperationEnums.add(CalPersonOperationEnum.CANCEL_CAL);
        calPersonOperationEnums.add(CalPersonOperationEnum.OP_VIEWCALREPORTHIS);
        return calPersonOperationEnums;
    }

    /**
     * For the three handled operations, checks the current user's permission on entity
     * hsas_calperson, using the operation's own permission item and the app id resolved from the
     * given string; every other operation is permitted.
     */
    @Override
    protected boolean hasPerm(CalPersonOperationEnum calPersonOperationEnum) {
        switch (calPersonOperationEnum) {
            case OP_CAL:
            case CANCEL_CAL:
            case OP_VIEWCALREPORTHIS:
                return SWCPermissionServiceHelper.hasPerm(RequestContext.get().getCurrUserId(),
                        getCheckRightAppId("/UHMBBGZQ65X"), "hsas_calperson", calPersonOperationEnum.getPermission());
            default:
                return true;
        }
    }

    /**
     * Returns false for the three handled operations and true for any other, keyed on the
     * inherited current operation rather than a parameter.
     */
    @Override
    protected boolean operationMutex() {
        switch (calPersonOperationEnum) {
            case OP_CAL:
            case CANCEL_CAL:
            case OP_VIEWCALREPORTHIS:
                return false;
            default:
                return true;
        }
    }

    /**
     * Each confirm form registers a close callback whose action id is its own form id, so the case
     * labels in closedCallBack must match these form ids.
     */
    @Override
    protected void execute() {
        switch (calPersonOperationEnum) {
            case OP_CAL: {
                // The confirm form is built from the selected rows; closedCallBack accepts three
                // possible form ids for it (hsas_singlecaltaskconfirm, hsas_caltaskconfirm and
                // hsas_calmodeconfirm).
                FormShowParameter formShowParameter = CalPayRollTaskCalHelper.getCalTaskConfirmFormShowParamter(calPayRollTaskContext.getSelectDatas());
                formShowParameter.setCloseCallBack(new CloseCallBack(this, formShowParameter.getFormId()));
                CalStepHelper.setPageDrawer(getView(), formShowParameter);
                getView().showForm(formShowParameter);
                break;
            }
            case CANCEL_CAL: {
                FormShowParameter cancelCalTaskConfirmForm = CalPayRollTaskCalHelper.getModalFormShowParameter("hsas_cancelcaltaskconfirm");
                cancelCalTaskConfirmForm.setCloseCallBack(new CloseCallBack(this, cancelCalTaskConfirmForm.getFormId()));
                CalStepHelper.setPageDrawer(getView(), cancelCalTaskConfirmForm);
                getView().showForm(cancelCalTaskConfirmForm);
                break;
            }
            case OP_VIEWCALREPORTHIS:
                openCalreport();
                break;
            default:
                break;
        }
    }

    /**
     * Runs per-task validation for calculate and roll back; other operations pass with no check.
     * The calculate check logs its elapsed milliseconds with the task number.
     */
    @Override
    protected void beforeDoOperation(BeforeDoOperationEventArgs args, CalPayRollTask calPayRollTask) {
        switch (calPersonOperationEnum) {
            case OP_CAL: {
                long startTime = System.currentTimeMillis();
                beforeDoCalValidator(calPayRollTask);
                logger.info("核算任务编码：{} 计算校验耗时：{}", calPayRollTask.getNumber(), System.currentTimeMillis() - startTime);
                break;
            }
            case CANCEL_CAL:
                beforeDoCancelCalValidator(calPayRollTask);
                break;
            default:
        }
    }

    /**
     * 核算任务取消计算前置校验
     *
     * @param calPayRollTask
     */
    private void beforeDoCancelCalValidator(CalPayRollTask calPayRollTask) {
        // When the helper finds a record for this task with flag "2", the task is cancelled with a
        // "being rolled back" message, and the mutex check below is skipped by the early return.
        if (CalTableCalHelper.checkIsHasCalingRecord(calPayRollTask.getCalPayRollTaskId(), "2")) {
            String errMsg = ResManager.loadKDString("%s正在回滚中，请稍候。", "CalPersonCalOperateList_12", "swc-hsas-formplugin",
                    new Object[0]);
            // The message template has one %s, filled with the task number; Locale.ROOT keeps the
            // formatting independent of the server locale.
            calPayRollTask.setCalPayRollTaskValidatorErrorMsg(String.format(Locale.ROOT,
                    errMsg, calPayRollTask.getNumber()));
            calPayRollTask.setCancelEnum(CalPayRollTask.CancelEnum.Cancel);
            return;
        }
        //互斥校验
        String mutexErrorMsg = CalPayrollTaskHelper.checkCalTaskIsMutex(calPayRollTask.getCalPayRollTaskId(), CalPersonOperationEnum.CANCEL_CAL);
        // An empty mutex message means the task passes; any text cancels the task and becomes its
        // error message.
        if (SWCStringUtils.isNotEmpty(mutexErrorMsg)) {
            calPayRollTask.setCancelEnum(CalPayRollTask.CancelEnum.Cancel);
            calPayRollTask.setCalPayRollTaskValidatorErrorMsg(mutexErrorMsg);
        }
    }

    /**
     * Dispatches on the action id of the closed form: confirm forms start calculation or roll
     * back, the wait page continues to calculation, the tax progress page refreshes the list, and
     * the result-template picker opens the detail page.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        String actionId = event.getActionId();
        Object data = event.getReturnData();
        switch (actionId) {
            case "hsas_singlecaltaskconfirm":
            case "hsas_caltaskconfirm":
            case "hsas_calmodeconfirm":
                // Null return data means the confirm form was closed without confirming, so the
                // inherited distributed lock is released because no calculation follows.
                if (null == data) {
                    this.releaseDistributedLock();
                    return;
                }
                Map<String, Object> backData = (Map<String, Object>) data;
                // taskInfo maps task id to person count, and the counts are summed. For example,
                // {1001→300, 1002→250} gives personCount 550.
                Map<Long, Integer> taskPersonMap = (Map<Long, Integer>) backData.get("taskInfo");
                String cacheUUID = backData.get("cacheUUID").toString();
                Boolean isOneCalTaskForTax = (Boolean) backData.get("isOneCalTaskForTax");
                int personCount = 0;
                for (Map.Entry<Long, Integer> entry : taskPersonMap.entrySet()) {
                    personCount += entry.getValue();
                }
                // The flag must be the String "true", because a String is compared with the value;
                // a Boolean TRUE stored under this key would not show the warning.
                if (Boolean.TRUE.toString().equals(backData.get(KEY_HAS_PARTIAL_CALED_CALRULE_CHANGE))) {
                    String warnMsg = ResManager.loadKDString(
                            "薪资核算使用的计算规则发生变更，如需使用变更后的计算规则，请计算回滚全部人员后重新计算。",
                            "CalCalPersonFormPlugin_10", "swc-hsas-formplugin", new Object[0]);
                    getView().showTipNotification(warnMsg);
                    logger.info("[CalRuleVersionCheck][closedCallBack-CALTASKCONFIRM] showTipNotification sent");
                }

                // Counts strictly above SYN_CHECK_CERT_MAX_KEY go through the check-wait page
                // first; a count equal to the limit opens the progress page directly.
                if (personCount > CalConstants.SYN_CHECK_CERT_MAX_KEY) {
                    openCalCheckWaitPage(cacheUUID, isOneCalTaskForTax, personCount);
                } else {
                    openCalProcessPage(cacheUUID, isOneCalTaskForTax);
                }
                break;
            case "hsas_cancelcaltaskconfirm":
                if (null == data) {
                    this.releaseDistributedLock();
                    return;
                }

                // Holds one roll-back response per task. More than one task opens the batch
                // roll-back progress page; a single task opens the single-task progress dialog.
                List<Map<String, Object>> rollbackData = (List<Map<String, Object>>) data;
                if (rollbackData.size() > 1) {
                    FormShowParameter calProcessPage = CalPayRollTaskCalHelper.getCalProcessPage("hsas_cancelcalprocess", rollbackData, getTraceId(), getView().getPageId());
                    CalStepHelper.setPageDrawer(getView(), calProcessPage);
                    getView().showForm(calProcessPage);
                } else {
                    Map<String, Object> calPersonCancelCalResponse = rollbackData.get(0);
                    if (null != calPersonCancelCalResponse) {
                        showSingleCanelTask(calPersonCancelCalResponse);
                    }
                }

                break;
            case "hsas_calcheckwait": {
                // The wait page returns the cache UUID. Its check result is read from an app cache
                // scoped to the current user under check_cert_result_<uuid> and removed at once,
                // so it is consumed only once. It is marked isCurrentView and passed to
                // handlePrompts, and calculation continues only when success is TRUE.
                Map<String, Object> backData2 = (Map<String, Object>) data;
                if (null != backData2 && null != backData2.get("cacheUUID")) {
                    String cacheUUID2 = backData2.get("cacheUUID").toString();
                    ISWCAppCache appCache = SWCAppCache.get(String.format(Locale.ROOT, "SWC_CALCHECK_%s", RequestContext.get().getCurrUserId()));
                    String checkCertResultKey = String.format(Locale.ROOT, "check_cert_result_%s", cacheUUID2);
                    final Map<String, Object> result = appCache.get(checkCertResultKey, Map.class);
                    appCache.remove(checkCertResultKey);
                    result.put("isCurrentView", Boolean.TRUE);
                    CalHelper.handlePrompts(result, this.getView());
                    // 执行成功
                    if (Boolean.TRUE.equals(result.get("success"))) {
                        // openCalCheckWaitPage passed this flag in non-null, and the wait page's
                        // return data is expected to carry it back.
                        Boolean isOneCalTaskForTax2 = (Boolean) backData2.get("isOneCalTaskForTax");
                        openCalProcessPage(cacheUUID2, isOneCalTaskForTax2);
                    }
                }
                break;
            }
            case "hsas_calprogress": {
                // Closing the single-task tax progress dialog refreshes the list so task states
                // are reloaded.
                getView().invokeOperation("refresh");
                break;
            }
            case "closecaldetailpage": {
                openSalaryResultPage(event);
                break;
            }
            default:
        }
    }

    /**
     * 展示取消计算进度条
     *
     * @param calPersonCancelCalResponse
     */
    private void showSingleCanelTask(Map<String, Object> calPersonCancelCalResponse) {
        // The response map must hold a Long calTaskId and calRecordId, an Integer calCount and a
        // String calTaskName, or the casts fail.
        Long calTaskId = (Long) calPersonCancelCalResponse.get("calTaskId");
        Long recordId = (Long) calPersonCancelCalResponse.get("calRecordId");
        Integer calCount = (Integer) calPersonCancelCalResponse.get("calCount");
        String calTaskName = (String) calPersonCancelCalResponse.get("calTaskName");
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("hsas_cancelcalprogress");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        Map<String, Object> parameterMap = new HashMap<>(8);
        parameterMap.put("calTaskId", calTaskId);
        parameterMap.put("calRecordId", recordId);
        parameterMap.put("cancelCount", calCount);
        // The start time shown by the progress dialog is the moment it opens, formatted as
        // yyyy-MM-dd HH:mm:ss.
        parameterMap.put("startTime", SWCDateTimeUtils.format(new Date(), "yyyy-MM-dd HH:mm:ss"));
        parameterMap.put("calTaskName", calTaskName);
        showParameter.setCustomParams(parameterMap);
        // The action id "cancelCal" has no case in closedCallBack, so closing this dialog takes
        // the default branch and does nothing.
        showParameter.setCloseCallBack(new CloseCallBack(this, "cancelCal"));
        CalStepHelper.setPageDrawer(getView(), showParameter);
        getView().showForm(showParameter);
    }

    /**
     * 打开所选核算结果模板的明细页面
     *
     * @param event
     */
    private void openSalaryResultPage(ClosedCallBackEvent event) {
        // A null or empty selection does nothing; when several rows come back, only the first
        // row's key is used as the result-template id.
        ListSelectedRowCollection returnData = (ListSelectedRowCollection) event.getReturnData();
        if (!SWCObjectUtils.isEmpty(returnData)) {
            ListSelectedRow selectRow = returnData.get(0);
            Long calResultTplId = (Long) selectRow.getPrimaryKeyValue();
            // Without a cached task id there is nothing to show, so the method returns with no
            // message.
            Long calTaskId = getCalTaskId();
            if (calTaskId == null) {
                return;
            }
            FormShowParameter formShowParameter = SalaryDetailResultListHelper.openCalResultDetailPage(calResultTplId, calTaskId, getView().getPageId());
            // A null parameter from the helper is reported as a possibly deleted calculation task.
            if (formShowParameter == null) {
                getView().showErrorNotification(ResManager.loadKDString("当前核算任务可能被删除,请检查。",
                        "CalPersonF7List_1", "swc-hsas-formplugin", new Object[0]));
                return;
            }
            CalStepHelper.setPageDrawer(getView(), formShowParameter);
            getView().showForm(formShowParameter);
        }
    }

    /**
     * Reads the task id stored in the page cache under "<pageId>_cacheCalTaskId"; returns null
     * when nothing is stored.
     */
    private Long getCalTaskId() {
        SWCPageCache pageChche = new SWCPageCache(this.getView());
        Long calTaskId = pageChche.get(this.getView().getPageId() + "_cacheCalTaskId", Long.class);
        return calTaskId;
    }

    /**
     * Polls two app caches keyed by the cache UUID for the calculation parameters, then opens
     * either the single tax progress dialog or the batch progress page.
     */
    private void openCalProcessPage(String cacheUUID, Boolean isOneCalTaskForTax) {
        ISWCAppCache errMsgCache = SWCAppCache.get(String.format(Locale.ROOT, "SWC_CALCHECK_ERRMSG_%s", cacheUUID));
        ISWCAppCache calParamCache = SWCAppCache.get(String.format(Locale.ROOT, "swc_cal_param_%s", cacheUUID));
        List<Map<String, Object>> calParamList = new ArrayList<>(10);
        // Up to 60 polls one second apart, so the thread waits about a minute at most for the
        // parameters to appear.
        int tryCnt = 60;
        while (tryCnt > 0) {
            String errMsg = errMsgCache.get("cal_param", String.class);
            calParamList = calParamCache.get("cal_param", List.class);
            // An error is shown only while no parameters exist yet; if both are present, the
            // parameters win and the loop stops.
            if (SWCStringUtils.isNotEmpty(errMsg) && SWCListUtils.isEmpty(calParamList)) {
                getView().showErrorNotification(errMsg);
                return;
            }
            if (!SWCListUtils.isEmpty(calParamList)) {
                break;
            }
            try {
                Thread.sleep(1000);
                tryCnt--;
            } catch (InterruptedException exception) {
                logger.error("openCalProcessPage_getCalParam_error", exception);
            }
        }
        if (SWCListUtils.isEmpty(calParamList)) {
            getView().showErrorNotification(ResManager.loadKDString("获取计算参数超时，请稍后重试。",
                    "CalPayrollTaskCalList_2", "swc-hsas-formplugin", new Object[0]));
            return;
        }
        // A null flag counts as false. When true, the first parameter map's entries become the
        // dialog's custom parameters one by one, and its callback action hsas_calprogress triggers
        // a list refresh on close.
        if (isOneCalTaskForTax != null && isOneCalTaskForTax) {
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("hsas_calprogress");
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            showParameter.setCloseCallBack(new CloseCallBack(this, "hsas_calprogress"));
            for (Map.Entry<String, Object> entry : calParamList.get(0).entrySet()) {
                showParameter.setCustomParam(entry.getKey(), entry.getValue());
            }
            CalStepHelper.setPageDrawer(getView(), showParameter);
            getView().showForm(showParameter);
        } else {
            // Otherwise the whole parameter list goes to the batch progress page, along with the
            // trace id and this page id.
            FormShowParameter calProcessPage = CalPayRollTaskCalHelper.getCalProcessPage("hsas_caltaskcalprocess", calParamList, getTraceId(), getView().getPageId());
            CalStepHelper.setPageDrawer(getView(), calProcessPage);
            getView().showForm(calProcessPage);
        }
    }

    private void openCalCheckWaitPage(String cacheUUID, Boolean isOneCalTaskForTax, int perosnCount) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("hsas_calcheckwait");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCloseCallBack(new CloseCallBack(this, "hsas_calcheckwait"));
        showParameter.setCustomParam("cacheUUID", cacheUUID);
        // A null flag is stored as FALSE, so the wait page always holds a Boolean for
        // closedCallBack to read back.
        showParameter.setCustomParam("isOneCalTaskForTax", isOneCalTaskForTax == null ? Boolean.FALSE : isOneCalTaskForTax);
        showParameter.setCustomParam("personCount", perosnCount);
        CalStepHelper.setPageDrawer(getView(), showParameter);
        getView().showForm(showParameter);
    }

    /**
     * 核算任务核算前置校验
     *
     * @param calPayRollTask
     */
    private void beforeDoCalValidator(CalPayRollTask calPayRollTask) {
        // Runs the service-level calculate check. On success it fills the task's operation
        // parameters, and when exactly one task is valid it also loads that task's permitted
        // persons.
        Long calTaskId = calPayRollTask.getCalPayRollTaskId();
        // 查询核算任务信息
        DynamicObject calTaskData = CalPayrollTaskHelper.queryTaskInfoById(calTaskId);

        // 核算校验
        Map<String, Object> extParmaMap = new HashMap<>(16);
        SalaryCalCheckService salaryCalCheckService = new SalaryCalCheckService();
        // extParmaMap starts empty and is not read again here; a non-empty error string cancels
        // the task.
        String errorMsg = salaryCalCheckService.beforeCalCheck(calPayRollTask, calTaskData, extParmaMap);
        if (SWCStringUtils.isNotEmpty(errorMsg)) {
            calPayRollTask.setCalPayRollTaskValidatorErrorMsg(errorMsg);
            calPayRollTask.setCancelEnum(CalPayRollTask.CancelEnum.Cancel);
        } else {
            // Example: openTaxCal "1" gives calType preTaxCal; any other value, including null,
            // keeps cal.
            String calType = "cal";
            if (SWCStringUtils.equals("1", calPayRollTask.getOpenTaxCal())) {
                calType = "preTaxCal";
            }
            Map<String, String> operationParam = calPayRollTask.getOperationParam();
            operationParam.put("calType", calType);
            // The task's period dates are written as yyyy-MM-dd strings into the operation
            // parameter map the task carries.
            operationParam.put("enddate", SWCDateTimeUtils.format(calTaskData.getDate("enddate"), "yyyy-MM-dd"));
            operationParam.put("startdate", SWCDateTimeUtils.format(calTaskData.getDate("startdate"), "yyyy-MM-dd"));

            // Persons are assembled only for a single valid task; with several tasks, calPersons
            // is left unset here.
            if (calPayRollTaskContext.getValidDatas().size() == 1) {
                // 组装核算人员参数
                QFilter filter = new QFilter("caltask", "=", calTaskId);
                try {
                    List<QFilter> authorizedDataRuleQFilter = this.getAuthorizedDataRuleQFilter();
                    if (authorizedDataRuleQFilter != null) {
                        for (QFilter tempFilter : authorizedDataRuleQFilter) {
                            filter.and(tempFilter);
                        }
                    } else {
                        // A null rule list adds 1 != 1, which matches no rows, so the query
                        // returns nothing and the task is cancelled as having no calculable data.
                        filter.and("1", "!=", 1);
                    }
                } catch (Exception exception) {
                    logger.error("invoke hrcs IHRCSDataPermissionService error", exception);
                    // Any failure from the permission lookup aborts the operation with a business
                    // exception whose text is the full stack trace.
                    throw new KDBizException(ExceptionUtils.getFullStackTrace(exception));
                }
                DynamicObjectCollection calPersonDataList = CalHelper.getCalPersonData(null, calTaskId, filter);
                if (calPersonDataList.isEmpty()) {
                    String msg = ResManager.loadKDString("当前任务无可计算数据。", "CalPayrollTaskCalList_1", "swc-hsas-formplugin", new Object[0]);
                    calPayRollTask.setCalPayRollTaskValidatorErrorMsg(msg);
                    calPayRollTask.setCancelEnum(CalPayRollTask.CancelEnum.Cancel);
                    return;
                }
                // The person ids are stored on the task before the rows are grouped by calculation
                // status into operationParam.
                List<Long> calPersonIdList = calPersonDataList.stream().map(obj -> obj.getLong("id")).collect(Collectors.toList());
                calPayRollTask.setCalPersons(calPersonIdList);
                // 按计算状态对核算人员分组
                CalHelper.groupByCalStatusForCalPerson(calPersonDataList, operationParam);
            }
        }
    }

    /**
     * Opens the calculation-record list in a new main tab, filtered to the selected tasks and
     * sorted by start time, newest first.
     */
    private void openCalreport() {
        ListShowParameter show = new ListShowParameter();
        show.setBillFormId("hsas_calrecord");
        show.getOpenStyle().setShowType(ShowType.MainNewTabPage);

        QFilter filter = new QFilter("caltask.id", "in", getCalTaskIds());
        List<QFilter> filters = new ArrayList<>();
        filters.add(filter);

        show.setListFilterParameter(new ListFilterParameter(filters, "starttime desc"));
        // The page id is derived from this page's id plus hsas_calrecord, so it is the same every
        // time it is opened from this page.
        show.setPageId(getView().getPageId() + "_" + "hsas_calrecord");
        CalStepHelper.setPageDrawer(getView(), show);
        getView().showForm(show);
    }
}
