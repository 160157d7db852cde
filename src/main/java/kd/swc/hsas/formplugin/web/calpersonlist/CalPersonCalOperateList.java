/*
 * Runs three operations for the payroll calculation person list: run calculation, roll back
 * calculation, and open the calculation report history. beforeDoOperation dispatches on the
 * inherited calPersonOperationEnum. If any branch throws, it releases the task's distributed lock
 * and rethrows. Each operation validates first, then narrows the chosen person ids to eligible
 * rows and opens a modal confirmation. closedCallBack then carries the flow on by action id: it
 * opens a check-wait page or a progress page (which polls app caches keyed by a cache UUID), or
 * runs the rollback using ids saved earlier in the page cache. Finished pages refresh the list.
 */
package kd.swc.hsas.formplugin.web.calpersonlist;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.util.CollectionUtils;
import kd.bos.util.JSONUtils;
import kd.hr.hbp.common.util.guava.ImmutableSetUtil;
import kd.swc.hsas.business.cal.check.SalaryCalCheckService;
import kd.swc.hsas.business.cal.helper.CalHelper;
import kd.swc.hsas.business.cal.helper.CalTableCalHelper;
import kd.swc.hsas.business.cal.service.CalRollBackService;
import kd.swc.hsas.business.calpayrolltask.CalPayrollTaskHelper;
import kd.swc.hsas.business.salarydeatilresult.helper.SalaryDetailResultListHelper;
import kd.swc.hsas.formplugin.web.guide.AbstractCalPersonList;
import kd.swc.hsbp.business.cal.helper.PayrollTaskHelper;
import kd.swc.hsbp.business.calstep.CalStepHelper;
import kd.swc.hsbp.business.log.SWCOpLogServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCShowFormServiceHelper;
import kd.swc.hsbp.business.taxservice.TaxCalServiceHelper;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.constants.CalConstants;
import kd.swc.hsbp.common.enums.CalPersonOperationEnum;
import kd.swc.hsbp.common.enums.CalStateEnum;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCListUtils;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.common.vo.CalPayRollTask;

import org.apache.commons.lang.exception.ExceptionUtils;

public final class CalPersonCalOperateList extends AbstractCalPersonList {

    private static final Log logger = LogFactory.getLog(CalPersonCalOperateList.class);
    /**
     * Page-cache key that links the two rollback steps. cancelCal writes the JSON array of
     * rollback-eligible ids under it, and doCancelCal reads that array back after the confirm
     * dialog closes. The two must use the same key, because the ids are not passed through the
     * dialog.
     */
    private static final String BK_CAL_ID_LIST_CACHE_KEY = "BK_CAL_ID_LIST_CACHE_KEY";
    /**
     * Action id of the rollback confirm dialog's close callback; closedCallBack compares it
     * against the returned action id to start or abandon the rollback.
     */
    private static final String CANCEL_CAL_CONFIRM = "cancelCalConfirm";
    /**
     * Key in the return data of the hsas_calconfirm dialog; closedCallBack shows the
     * calculation-rule-change tip only when its value equals the string "true".
     */
    private static final String KEY_HAS_PARTIAL_CALED_CALRULE_CHANGE = "hasPartialCaledCalRuleChange";
    /**
     * 需要提示计算回滚的状态
     */
    public static final Set<String> CAL_ROLL_BACK_STATUS_FOR_TAX = ImmutableSetUtil.of(
        CalStateEnum.PULLTAX_ERROR.getCode(),
        CalStateEnum.AFTERCAL_ERROR.getCode(),
        CalStateEnum.ALL_CALED.getCode(),
        CalStateEnum.CANCELCAL_ERROR.getCode(),
        CalStateEnum.PRECAL_ERROR.getCode(),
        CalStateEnum.PARTIAL_CALED.getCode(),
        CalStateEnum.PUSHTAX_ERROR.getCode(),
        CalStateEnum.TAXCAL_ERROR.getCode());

    @Override
    protected List<CalPersonOperationEnum> operationKey() {
        // Lists exactly the three operations this subclass handles; the switch statements below
        // treat any other operation through their default branches.
        List<CalPersonOperationEnum> calPersonOperationEnums = new ArrayList<>();
        calPersonOperationEnums.add(CalPersonOperationEnum.OP_CAL);
        calPersonOperationEnums.add(CalPersonOperationEnum.CANCEL_CAL);
        calPersonOperationEnums.add(CalPersonOperationEnum.OP_VIEWCALREPORTHIS);
        return calPersonOperationEnums;
    }

    /**
     * 当前操作是否需要分布式互斥
     */
    @Override
    protected boolean operationMutex() {
        // All three handled operations return false, so none of them asks for the distributed
        // mutex; only an operation outside this list would get true.
        switch (calPersonOperationEnum) {
            case OP_VIEWCALREPORTHIS:
                // 查看核算报告
                return false;
            case CANCEL_CAL:
                // 计算回滚
                return false;
            case OP_CAL:
                // 执行核算
                return false;
            default:
                return true;
        }
    }

    /**
     * 默认不选中数据
     */
    @Override
    protected boolean isSelectData() {
        // Every operation this class handles returns false here, so a selection is never forced;
        // the true branch is reached only by operations not listed in operationKey.
        switch (calPersonOperationEnum) {
            case OP_VIEWCALREPORTHIS:
                // 查看核算报告
                return false;
            case CANCEL_CAL:
                // 计算回滚
                return false;
            case OP_CAL:
                // 执行核算
                return false;
            default:
                return true;
        }
    }

    /**
     * 是否允许不选中任何数据，作用于 需要选中数据 的操作
     */
    @Override
    protected boolean isCanSelectData() {
        // The base-class result is discarded and only the switch decides. CANCEL_CAL and OP_CAL
        // return true, so both proceed with no row ticked, which matches the "operate on all data"
        // tip in showSelectAllTips.
        super.isCanSelectData();
        switch (calPersonOperationEnum) {
            case CANCEL_CAL:
                // 计算回滚
            case OP_CAL:
                // 执行核算
                return true;
            default:
                return false;
        }
    }

    @Override
    protected boolean afterOperationUpdateView(CalPersonOperationEnum calPersonOperationEnum) {
        // Returns false for every operation, whatever the argument; list refreshes are triggered
        // explicitly in closedCallBack instead.
        return false;
    }

    @Override
    protected void beforeDoOperation(BeforeDoOperationEventArgs args, CalPayRollTask calPayRollTask) {
        // Any exception from the three branches releases the lock identified by the
        // hsas_calpayrolltask entity, the task id and the operation key, then rethrows. This keeps
        // a failed check from leaving the task locked for this operation, while the caller still
        // sees the failure.
        try {
            switch (calPersonOperationEnum) {
                case OP_VIEWCALREPORTHIS:
                    // 查看核算报告
                    openCalreportHis();
                    break;
                case CANCEL_CAL:
                    // 核算回滚
                    cancelCal(calPayRollTask);
                    break;
                case OP_CAL:
                    // 执行核算
                    checkCalRecordState(calPayRollTask);
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            // 释放分布式锁
            PayrollTaskHelper.release("hsas_calpayrolltask",
                    String.valueOf(calPayRollTask.getCalPayRollTaskId()),
                    calPersonOperationEnum.getOperationKey());
            throw e;
        }
    }

    /**
     * 检查核算状态
     *
     * @param calPayRollTask
     */
    private void checkCalRecordState(CalPayRollTask calPayRollTask) {
        // Validation and preparation for running a calculation. A failure sets the cancel flag and
        // shows messages. Success sets the Confirm flag and opens the calculation-mode dialog,
        // whose answer is handled in closedCallBack.
        Long taskId = calPayRollTask.getCalPayRollTaskId();
        DynamicObject taskDyObj = CalPayrollTaskHelper.queryTaskInfoById(taskId);
        //执行核算前校验参数
        Map<String, Object> extParmaMap = new HashMap<>(16);
        SalaryCalCheckService salaryCalCheckService = new SalaryCalCheckService();
        // Any non-empty message cancels the operation. beforeCalCheck may put isShowForm, failList
        // and title into extParmaMap. When isShowForm is true, the failures appear in an
        // operation-result form; otherwise only the message is shown as an error notification.
        String errorMsg = salaryCalCheckService.beforeCalCheck(calPayRollTask, taskDyObj, extParmaMap);
        if (SWCStringUtils.isNotEmpty(errorMsg)) {
            calPayRollTask.setCancelEnum(CalPayRollTask.CancelEnum.Cancel);
            Boolean isShowForm = (Boolean) extParmaMap.get("isShowForm");
            if (isShowForm != null && isShowForm) {
                List<String> failList = (List<String>) extParmaMap.get("failList");
                String title = (String) extParmaMap.get("title");
                String operateName = ResManager.loadKDString("操作结果",
                        "CalPersonCalOperateList_10", "swc-hsas-formplugin",
                        new Object[0]);
                FormShowParameter parameters = SWCShowFormServiceHelper
                        .getOperationResultParameter(operateName, title, failList);
                this.getView().showForm(parameters);
            } else {
                this.getView().showErrorNotification(errorMsg);
            }
            return;
        }
        // 检测至少勾选的一条核算记录状态是否为未计算、计算失败，且需满足停缓发状态不为终止发放
        List<Long> calPersons = calPayRollTask.getCalPersons();
        // A null or empty selection only shows the "no executable data" tip and leaves the cancel
        // flag untouched.
        if (calPersons != null && !calPersons.isEmpty()) {
            // getCalPersonData returns only the rows that may be calculated, so an empty result
            // means none of the chosen ids qualifies, and the operation is cancelled with the
            // eligibility message.
            DynamicObjectCollection calPersonDataList = CalHelper.getCalPersonData(calPersons, taskId, null);
            if (calPersonDataList.isEmpty()) {
                String msg = ResManager.loadKDString(
                        "只有“核算状态”为“未计算、税前计算完成、计算完成、计算失败”，"
                                + "且“停缓发状态”不为“终止发放”的数据，才能进行计算。",
                                "CalPersonCalOperateList_13", "swc-hsas-formplugin", new Object[0]);
                calPayRollTask.setCancelEnum(CalPayRollTask.CancelEnum.Cancel);
                this.getView().showErrorNotification(msg);
                return;
            }
            // 根据分别计税开关状态判断是调用核算还是税前核算。
            String calType = "cal";
            if (SWCStringUtils.equals("1", calPayRollTask.getOpenTaxCal())) {
                calType = "preTaxCal";
            } else if (SWCStringUtils.equals("2", calPayRollTask.getOpenTaxCal())) {
                if (calPayRollTask.getIsThirdCalTax() && "2".equals(calPayRollTask.getTrdTaxCalMethod())) {
                    calType = "preTaxCal";
                }
            }
            List<Long> calPersonIdList = calPersonDataList.stream().map(obj -> obj.getLong("id"))
                    .collect(Collectors.toList());
            // 设置执行核算界面上 记录各类核算状态数量
            Map<String, String> operationParam = calPayRollTask.getOperationParam();
            // Writes per-status counts of the eligible rows into operationParam; the same map also
            // receives the dates, type and counts below.
            CalHelper.groupByCalStatusForCalPerson(calPersonDataList, operationParam);
            // 重新设置选中记录id
            calPayRollTask.setCalPersons(calPersonIdList);
            showSelectAllTips(calPersonIdList);
            Boolean isHandleProration = taskDyObj.getBoolean("ishandleproration");
            operationParam.put("enddate", SWCDateTimeUtils.format(taskDyObj.getDate("enddate"),
                    "yyyy-MM-dd"));
            operationParam.put("startdate",
                    SWCDateTimeUtils.format(taskDyObj.getDate("startdate"), "yyyy-MM-dd"));
            operationParam.put("calType", calType);
            operationParam.put("ishandleproration", String.valueOf(isHandleProration));
            // Counts compare the original selection with the eligible rows. Example: 10 chosen and
            // 7 eligible give totalCount 10, calCount 7 and unCalCount 3.
            operationParam.put("totalCount", String.valueOf(calPersons.size()));
            operationParam.put("calCount", String.valueOf(calPersonIdList.size()));
            operationParam.put("unCalCount", String.valueOf(calPersons.size() - calPersonIdList.size()));
            // 获取 计算模式控制策略
            calPayRollTask.setCancelEnum(CalPayRollTask.CancelEnum.Confirm);
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("hsas_calmodeconfirm");
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            showParameter.setCloseCallBack(new CloseCallBack(this, "hsas_calconfirm"));
            showParameter.setCustomParam("taskType", taskDyObj.getString("tasktype"));
            showParameter.setCustomParam("calTaskId", taskId);
            this.getView().showForm(showParameter);
        } else {
            this.getView().showTipNotification(ResManager.loadKDString(
                    "无可执行的数据。",
                    "CalPersonCalOperateList_16", "swc-hsas-formplugin", new Object[0]));
        }
    }

    private void showSelectAllTips(List<Long> calPersonIdList) {
        // The tip appears only when no list row is ticked but eligible ids were still found,
        // telling the user the action covers all data.
        ListSelectedRowCollection listSelectedData = ((ListView) this.getView()).getSelectedRows();
        if (CollectionUtils.isEmpty(listSelectedData) && !calPersonIdList.isEmpty()) {
            String msg = ResManager.loadKDString("未勾选数据时默认操作全部数据。",
                    "CalPersonCalOperateList_15", "swc-hsas-formplugin", new Object[0]);
            this.getView().showTipNotification(msg);
        }

    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        // Routes each closed child page by its action id; several branches end with a refresh so
        // the list shows new statuses.
        String actionId = e.getActionId();
        Object data = e.getReturnData();
        if (SWCStringUtils.equals(actionId, "hsas_calconfirm")) {
            // Null return data means the confirm dialog closed without choosing to calculate. In
            // that case the distributed lock is released and the list is refreshed instead.
            if (data != null) {
                //如果选择了计算则打开进度或等待页面，否则刷新
                Map<String, Object> backData = (Map<String, Object>) data;
                Map<Long, Integer> taskPersonMap = (Map<Long, Integer>) backData.get("taskInfo");
                String cacheUUID = backData.get("cacheUUID").toString();
                int personCount = 0;
                // personCount is the sum of the per-task counts in taskInfo. Example: values 300
                // and 250 give 550.
                for (Map.Entry<Long, Integer> entry : taskPersonMap.entrySet()) {
                    personCount += entry.getValue();
                }
                // 提示信息 ↓
                if (Boolean.TRUE.toString().equals(backData.get(KEY_HAS_PARTIAL_CALED_CALRULE_CHANGE))) {
                    // 提示在部分计算、计算失败中存在调整的计算规则
                    String warnMsg = ResManager.loadKDString(
                            "薪资核算使用的计算规则发生变更，如需使用变更后的计算规则，" +
                                    "请计算回滚全部人员后重新计算。",
                            "CalCalPersonFormPlugin_10",
                            "swc-hsas-formplugin", new Object[0]);
                    this.getView().showTipNotification(warnMsg);
                    logger.info("[CalRuleVersionCheck][closedCallBack-CALCONFIRM] showTipNotification sent");
                }
                // 提示信息 ↑
                if (personCount > CalConstants.SYN_CHECK_CERT_MAX_KEY.intValue()) {
                    openCalCheckWaitPage(cacheUUID, personCount);
                } else {
                    openCalProcessPage(cacheUUID);
                }
            } else {
                releaseDistributedLock();
                // 重新加载主界面数据
                this.getView().invokeOperation("refresh");
            }
        } else if (SWCStringUtils.equals(actionId, "hsas_calprogress")) {
            this.getView().invokeOperation("refresh");
        } else if (SWCStringUtils.equals(actionId, "hsas_calcheckwait")) {
            // Return data without a cacheUUID ends handling silently, with no refresh and no
            // message.
            Map<String, Object> backData = (Map<String, Object>) data;
            if (backData == null || backData.get("cacheUUID") == null) {
                return;
            }
            String cacheUUID = backData.get("cacheUUID").toString();
            // The check result sits in an app cache scoped to the current user and is keyed by the
            // cache UUID. It is removed right after reading, so each result is handled once.
            ISWCAppCache appCache =
                    SWCAppCache.get(String.format(Locale.ROOT, "SWC_CALCHECK_%s", Long.valueOf(RequestContext.get().getCurrUserId())));
            String checkCertResultKey = String.format(Locale.ROOT, "check_cert_result_%s", cacheUUID);
            Map<String, Object> result = (Map<String, Object>) appCache.get(checkCertResultKey, Map.class);
            appCache.remove(checkCertResultKey);
            result.put("isCurrentView", Boolean.TRUE);
            CalHelper.handlePrompts(result, this.getView());
            // handlePrompts shows the result's messages in this view. The flow continues only when
            // success is exactly Boolean.TRUE.
            if (!Boolean.TRUE.equals(result.get("success"))) {
                return;
            }
            Map<String, String> errMap = (Map<String, String>) backData.get("errMap");
            // A present errMap always stops the flow: its errMsg is shown when non-empty, and the
            // progress page is opened only when errMap is absent.
            if (errMap != null) {
                String errMsg = errMap.get("errMsg");
                if (SWCStringUtils.isNotEmpty(errMsg)){
                    this.getView().showErrorNotification(errMsg);
                }
            } else {
                this.openCalProcessPage(cacheUUID);
            }
        } else if (SWCStringUtils.equals(CANCEL_CAL_CONFIRM, actionId)) {
            // Only a result value of "success" starts the rollback; any other answer, or a null
            // return, releases the lock. The list is refreshed in both cases.
            if (data != null && SWCStringUtils.equals("success", (String) ((Map<String, Object>) data).get("result"))) {
                doCancelCal();
            } else {
                releaseDistributedLock();
            }
            this.getView().invokeOperation("refresh");
        } else if (SWCStringUtils.equals(actionId, "cancelCal")) {
            this.getView().invokeOperation("refresh");
        } else if (SWCStringUtils.equals(actionId, "closecaldetailpage")) {
            // The detail page returns the chosen rows, and the first row's primary key is used as
            // the result template id. A null page parameter is treated as a task that may have
            // been deleted.
            ListSelectedRowCollection returnData = (ListSelectedRowCollection) e.getReturnData();
            if (SWCObjectUtils.isEmpty(returnData)) {
                return;
            }
            ListSelectedRow selectRow = returnData.get(0);
            Long calResultTplId = (Long) selectRow.getPrimaryKeyValue();
            Long calTaskId = this.getCalTaskId();
            FormShowParameter formShowParameter =
                    SalaryDetailResultListHelper.openCalResultDetailPage(calResultTplId, calTaskId,
                            this.getView().getPageId());
            if (formShowParameter == null) {
                this.getView().showErrorNotification(ResManager.loadKDString("当前核算任务可能被删除,请检查。",
                        "CalPersonF7List_1", "swc-hsas-formplugin", new Object[0]));
                return;
            }
            CalStepHelper.setPageDrawer(getView(), formShowParameter);
            this.getView().showForm(formShowParameter);
        }
    }

    private void openCalProcessPage(String cacheUUID) {
        // Both caches are keyed by the same cache UUID: one holds an error message and the other
        // the calculation parameters, each under the entry "cal_param".
        ISWCAppCache errMsgCache = SWCAppCache
                .get(String.format(Locale.ROOT, "SWC_CALCHECK_ERRMSG_%s", cacheUUID));
        ISWCAppCache calParamCache =
                SWCAppCache.get(String.format(Locale.ROOT, "swc_cal_param_%s", cacheUUID));
        String errMsg;
        List<Map<String, Object>> param = new ArrayList<>(10);
        int tryCnt = 60;
        // 轮询缓存，最多等待约60秒获取计算参数
        while (tryCnt > 0) {
            errMsg = (String) errMsgCache.get("cal_param", String.class);
            param = (List<Map<String, Object>>) calParamCache.get("cal_param", List.class);
            if (SWCStringUtils.isNotEmpty(errMsg) && SWCListUtils.isEmpty(param)) {
                this.getView().showErrorNotification(errMsg);
                return;
            }
            if (!SWCListUtils.isEmpty(param)) {
                break;
            }
            try {
                Thread.sleep(1000);
                tryCnt--;
            } catch (InterruptedException exception) {
                logger.error("openCalProcessPage_getCalParam_error", exception);
            }
        }
        if (SWCListUtils.isEmpty(param)) {
            this.getView().showErrorNotification(ResManager.loadKDString("获取计算参数超时，请稍后重试。",
                    "CalPersonCalOperateList_17", "swc-hsas-formplugin", new Object[0]));
            return;
        }
        Long calTaskId = this.getCalTaskId();
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("hsas_calprogress");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCloseCallBack(new CloseCallBack(this, "hsas_calprogress"));
        // Every entry of the first parameter map becomes a custom parameter of the progress page.
        // The task id, name, call count and tax switch are added on top of these entries.
        for (Map.Entry<String, Object> entry : param.get(0).entrySet()) {
            showParameter.setCustomParam(entry.getKey(), entry.getValue());
        }
        // calTimes and name are passed through from this view's own show parameters, not read from
        // the task record.
        showParameter.setCustomParam("calTimes", getView().getFormShowParameter().getCustomParam("calTimes"));
        showParameter.setCustomParam("calTaskId", calTaskId);
        showParameter.setCustomParam("calTaskName", getView().getFormShowParameter().getCustomParam("name"));
        // The tax switch is looked up again by task id here, rather than reused from the
        // CalPayRollTask used during validation.
        showParameter.setCustomParam("openTaxCal", TaxCalServiceHelper.getTaxCalEnableStatusByTaskId(calTaskId));
        // for 抽屉
        CalStepHelper.setPageDrawer(getView(), showParameter);
        this.getView().showForm(showParameter);
    }

    private void openCalCheckWaitPage(String cacheUUID, int personCount) {
        // Passes the cache UUID and person count to the wait page. Its close is handled under
        // action id hsas_calcheckwait, which reads the check result for that UUID.
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("hsas_calcheckwait");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCloseCallBack(new CloseCallBack(this, "hsas_calcheckwait"));
        showParameter.setCustomParam("cacheUUID", cacheUUID);
        showParameter.setCustomParam("personCount", personCount);
        this.getView().showForm(showParameter);
    }

    private void openCalreportHis() {
        Long calTaskId = this.getCalTaskId();
        // Opens the hsas_calrecord list in a new main tab, filtered to this task and sorted newest
        // start time first.
        ListShowParameter show = new ListShowParameter();
        show.setBillFormId("hsas_calrecord");
        show.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        show.setCustomParam("calTaskId", calTaskId);
        QFilter filter = new QFilter("caltask.id", "=", calTaskId);
        List<QFilter> filters = new ArrayList<>();
        filters.add(filter);
        show.setListFilterParameter(new ListFilterParameter(filters, "starttime desc"));
        // The page id joins this page's id with the task id, so each task's history gets its own
        // page id.
        show.setPageId(this.getView().getPageId() + "_" + calTaskId);
        // for 抽屉
        CalStepHelper.setPageDrawer(getView(), show);
        this.getView().showForm(show);
    }

    /**
     * 取消计算
     */
    public void cancelCal(CalPayRollTask calPayRollTask) {

        //判断当前计算记录正在回滚中，页面提示信息不让当前二次回滚
        boolean calCheck = CalTableCalHelper.checkIsHasCalingRecord(calPayRollTask.getCalPayRollTaskId(),
                "2");
        if (calCheck) {
            calPayRollTask.setCancelEnum(CalPayRollTask.CancelEnum.Cancel);
            String errMsg = ResManager.loadKDString("%s正在回滚中，请稍候。",
                    "CalPersonCalOperateList_12", "swc-hsas-formplugin", new Object[0]);
            this.getView().showErrorNotification(String.format(Locale.ROOT, errMsg, calPayRollTask.getNumber()));
            return;
        }


        // A non-empty mutex message from another operation on the task stops the rollback. Unlike
        // the other early returns, this one sets no cancel flag.
        String mutexErrorMsg =
                CalPayrollTaskHelper.checkCalTaskIsMutex(calPayRollTask.getCalPayRollTaskId(),
                        CalPersonOperationEnum.CANCEL_CAL);
        if (SWCStringUtils.isNotEmpty(mutexErrorMsg)) {
            this.getView().showErrorNotification(mutexErrorMsg);
            return;
        }
        DynamicObject taskDyObj = CalPayrollTaskHelper.queryTaskInfoById(calPayRollTask.getCalPayRollTaskId());
        //执行核算前校验参数
        Map<String, Object> extParmaMap = new HashMap<>(16);
        SalaryCalCheckService salaryCalCheckService = new SalaryCalCheckService();
        // Follows the same extParmaMap pattern as beforeCalCheck: either a result form with
        // failList and title, or a single error notification, and the operation is cancelled.
        String errorMsg = salaryCalCheckService.checkCalConditionInvalid(calPayRollTask, taskDyObj, extParmaMap);
        if (SWCStringUtils.isNotEmpty(errorMsg)) {
            calPayRollTask.setCancelEnum(CalPayRollTask.CancelEnum.Cancel);

            Boolean isShowForm = (Boolean) extParmaMap.get("isShowForm");
            if (isShowForm != null && isShowForm) {
                List<String> failList = (List<String>) extParmaMap.get("failList");
                String title = (String) extParmaMap.get("title");
                String operateName = ResManager.loadKDString("操作结果",
                        "CalPersonCalOperateList_10", "swc-hsas-formplugin",
                        new Object[0]);
                FormShowParameter parameters = SWCShowFormServiceHelper
                        .getOperationResultParameter(operateName, title, failList);
                this.getView().showForm(parameters);
            } else {
                this.getView().showErrorNotification(errorMsg);
            }
            return;
        }

        //选中的人员可以为0条
        List<Long> calPersonIdList = calPayRollTask.getCalPersons();
        // An empty or null selection only shows the "no executable data" tip. Otherwise, the
        // chosen ids are queried again, keeping only rows whose calstatus is in
        // CAL_ROLL_BACK_STATUS_FOR_TAX.
        if (calPersonIdList != null && !calPersonIdList.isEmpty()) {
            // 选中状态记录
            SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calperson");
            QFilter filter = new QFilter("id", "in", calPersonIdList);
            filter.and("calstatus", "in", CAL_ROLL_BACK_STATUS_FOR_TAX);
            DynamicObjectCollection calPersonCollection =
                    helper.queryOriginalCollection("id", new QFilter[]{filter});
            // With no eligible row, the operation is cancelled and a failure entry is written to
            // the operation log. If writing that log throws, the error becomes a KDBizException
            // carrying the full stack trace.
            if (calPersonCollection == null || calPersonCollection.size() == 0) {
                String msg = ResManager.loadKDString(
                        "所选核算记录正在处理中/未计算/已审核，无法计算回滚。",
                        "HSASCalTableListCalPlugin_23", "swc-hsas-formplugin", new Object[0]);
                calPayRollTask.setCancelEnum(CalPayRollTask.CancelEnum.Cancel);
                this.getView().showErrorNotification(msg);
                // 记录日志界面
                try {
                    MultiLangEnumBridge enumBridge = new MultiLangEnumBridge("操作失败", "CalResultCoverListPlugin_13",
                            "swc-hsas-formplugin");
                    SWCOpLogServiceHelper.addOpLog(this.getView(), CalPersonOperationEnum.CANCEL_CAL.getOperationKey(),
                            "", enumBridge,
                            new String[]{});
                } catch (Exception e) {
                    logger.error("CalPersonCalOperateList.cancelCal: ", e);

                    throw new KDBizException(ExceptionUtils.getFullStackTrace(e));
                }
                return;
            }
            List<Long> rollBackCalIdList =
                    calPersonCollection.stream().map(obj -> obj.getLong("id")).collect(
                            Collectors.toList());
            // The counts shown in the confirm dialog come from here. Example: 8 chosen and 5
            // eligible give cancelCalCount 5 and failCount 3.
            int cancelCalCount = rollBackCalIdList.size();
            int failCount = calPersonIdList.size() - cancelCalCount;
            // 选中记录提示
            showSelectAllTips(calPersonIdList);

            // 缓存 需要回滚的选中记录
            try {
                // Saves the eligible ids as JSON, because the confirm dialog's callback has only
                // the page cache to recover them. A serialization failure aborts with a
                // KDBizException.
                getPageCache().put(BK_CAL_ID_LIST_CACHE_KEY, JSONUtils.toString(rollBackCalIdList));
            } catch (IOException e) {
                logger.error("json to string error.", e);
                throw new KDBizException(ExceptionUtils.getFullStackTrace(e));
            }
            calPayRollTask.setCancelEnum(CalPayRollTask.CancelEnum.Confirm);
            openCancelCalConfirmPage(cancelCalCount, failCount, rollBackCalIdList);
        } else {
            this.getView().showTipNotification(ResManager.loadKDString(
                    "无可执行的数据。",
                    "CalPersonCalOperateList_16", "swc-hsas-formplugin", new Object[0]));
        }

    }

    private void openCancelCalConfirmPage(int cancelCalCount, int failCount, List<Long> passIdList) {
        FormShowParameter showParameter = new FormShowParameter();
        // The confirm page reuses the hsas_calconfirm form with a rollback caption and isCancel
        // "true". Its close is routed back through CANCEL_CAL_CONFIRM.
        showParameter.setFormId("hsas_calconfirm");
        showParameter.setCaption(
                ResManager.loadKDString("计算回滚确认",
                        "CalPersonCalOperateList_14", "swc-hsas-formplugin",
                        new Object[0]));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCloseCallBack(new CloseCallBack(this, CANCEL_CAL_CONFIRM));
        Map<String, Object> paramMap = new HashMap<>(16);
        paramMap.put("cancelCalCount", String.valueOf(cancelCalCount));
        paramMap.put("failCount", String.valueOf(failCount));
        paramMap.put("isCancel", String.valueOf(true));
        // setCalTaskParam adds task details built from id, org.id, payrolldate and calrulev.id,
        // together with the eligible ids, to the dialog parameters.
        CalTableCalHelper.setCalTaskParam(paramMap, passIdList, getCalTaskInfo("id,org.id,payrolldate,calrulev.id"));
        showParameter.setCustomParams(paramMap);

        this.getView().showForm(showParameter);
    }

    private void doCancelCal() {
        // Recovers the ids saved by cancelCal; a missing entry yields an empty list rather than
        // null.
        List<Long> rollBackCalIdList = getCancelCalDirectlyIdList(BK_CAL_ID_LIST_CACHE_KEY);
        // 记录日志
        long calTaskId = this.getCalTaskId();
        // The success entry is logged before the rollback starts. If logging throws, a
        // KDBizException is raised, and the rollback service is never created.
        try {
            MultiLangEnumBridge enumBridge = new MultiLangEnumBridge("操作成功", "CalResultCoverListPlugin_12",
                    "swc-hsas-formplugin");
            SWCOpLogServiceHelper.addOpLog(this.getView(), CalPersonOperationEnum.CANCEL_CAL.getOperationKey(), "",
                    enumBridge,
                    new String[]{});
        } catch (Exception e) {
            logger.error("CalPersonCalOperateList.doCancelCal: ", e);
            throw new KDBizException(e, new ErrorCode("", e.getMessage()), new Object[0]);
        }
        CalRollBackService calRollBackService = new CalRollBackService(calTaskId, rollBackCalIdList);
        // calRollBack returns the record id that the progress page tracks. The count shown there
        // comes from getCanRollBackCount, not from the cached id list.
        Long recordId = calRollBackService.calRollBack("cancelcal", null);
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("hsas_cancelcalprogress");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        Map<String, Object> parameterMap = new HashMap<>(8);
        parameterMap.put("calTaskId", calTaskId);
        parameterMap.put("calRecordId", recordId);
        parameterMap.put("cancelCount", calRollBackService.getCanRollBackCount());
        // The start time is the current server time, formatted to seconds. Closing the progress
        // page fires action id cancelCal, which refreshes the list.
        parameterMap.put("startTime", SWCDateTimeUtils.format(new Date(), "yyyy-MM-dd HH:mm:ss"));
        parameterMap.put("calTaskName", getCalTaskInfo("name").getString("name"));
        showParameter.setCustomParams(parameterMap);
        showParameter.setCloseCallBack(new CloseCallBack(this, "cancelCal"));
        this.getView().showForm(showParameter);
    }

    private List<Long> getCancelCalDirectlyIdList(String calPersonIdListCacheKey) {
        IPageCache pageCache = this.getPageCache();
        String cancelCalIdListStr = pageCache.get(calPersonIdListCacheKey);
        List<Long> cancelCalDirectlyIdList = null;
        try {
            // Parses the cached JSON string into a list. A parse failure is logged and rethrown as
            // a KDBizException with the full stack trace, and a null result becomes an empty list.
            cancelCalDirectlyIdList = JSONUtils.cast(cancelCalIdListStr, List.class);
        } catch (IOException e1) {
            logger.error(e1);
            throw new KDBizException(ExceptionUtils.getFullStackTrace(e1));
        }
        return cancelCalDirectlyIdList == null ? new ArrayList<>(0) : cancelCalDirectlyIdList;
    }

}
