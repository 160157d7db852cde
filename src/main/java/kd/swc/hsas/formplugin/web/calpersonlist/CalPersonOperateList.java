/*
 * Drives the toolbar operations of the list of people taking part in one payroll calculation task:
 * three ways of adding people, refreshing them, deleting them, auditing, unauditing and opening a
 * history snapshot. The base class asks the hook methods here which operations this page handles,
 * whether they need selected rows, a task-state check or a mutex, and then routes
 * beforeDoOperation to the matching case. Operations that need the user's consent show a confirm
 * box, mark the task with Confirm and leave flags in the page cache. confirmCallBack reads those
 * flags, and audit and unaudit are invoked again with a CallBackInvoke option so the second pass
 * skips the prompt. pageRelease reads the same delete flag to drop the delete lock if the page
 * closes while a delete confirmation is still open.
 */
package kd.swc.hsas.formplugin.web.calpersonlist;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.threads.ThreadPools;
import kd.swc.hsas.business.cal.helper.CalPersonListHelper;
import kd.swc.hsas.business.cal.service.RetroCalService;
import kd.swc.hsas.business.cal.vo.CalPayRollTaskContext;
import kd.swc.hsas.business.genbizdata.GenBizDataService;
import kd.swc.hsas.business.progress.CalPersonOPProgressInfo;
import kd.swc.hsas.business.task.DeleteCalPersonTask;
import kd.swc.hsas.formplugin.web.guide.AbstractCalPersonList;
import kd.swc.hsbp.business.addperson.entity.CalGetCouldAddPersonProgressInfo;
import kd.swc.hsbp.business.cal.helper.PayrollTaskHelper;
import kd.swc.hsbp.business.calperson.CalPersonHelper;
import kd.swc.hsbp.business.calstep.CalStepHelper;
import kd.swc.hsbp.business.log.SWCOpLogServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.taxservice.TaxCalServiceHelper;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.enums.CalPayrollTaskStateEnum;
import kd.swc.hsbp.common.enums.CalPersonLockEnum;
import kd.swc.hsbp.common.enums.CalPersonOperationEnum;
import kd.swc.hsbp.common.util.SWCListUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.common.vo.CalPayRollTask;

/**
 * 核算任务对应的参与核算人员动态显示列表
 */
public final class CalPersonOperateList extends AbstractCalPersonList {

    /**
     * Used only to record failures of the background delete started from the delete confirmation.
     */
    private static final Log LOGGER = LogFactory.getLog(CalPersonOperateList.class);

    @Override
    protected List<CalPersonOperationEnum> operationKey() {
        // A fresh list is built on each call, naming the eight operations whose cases appear in
        // the switches below. Any other value falls to the default branches.
        List<CalPersonOperationEnum> calPersonOperationEnums = new ArrayList<>();
        calPersonOperationEnums.add(CalPersonOperationEnum.OP_AUDIT);
        calPersonOperationEnums.add(CalPersonOperationEnum.OP_UNAUDIT);
        calPersonOperationEnums.add(CalPersonOperationEnum.OP_ADDCALPERSON);
        calPersonOperationEnums.add(CalPersonOperationEnum.OP_ADDEXCCALPERSON);
        calPersonOperationEnums.add(CalPersonOperationEnum.OP_ADDHISCALPERSON);
        calPersonOperationEnums.add(CalPersonOperationEnum.OP_REFRESH);
        calPersonOperationEnums.add(CalPersonOperationEnum.OP_DELCALPERSON);
        calPersonOperationEnums.add(CalPersonOperationEnum.OP_VIEWBAKINFO);
        return calPersonOperationEnums;
    }

    @Override
    protected boolean afterOperationUpdateView(CalPersonOperationEnum calPersonOperationEnum) {
        // True for audit, unaudit, history view and delete, and for any value not listed. The
        // three add operations and refresh return false; they hand off to a progress view or a
        // separate form instead of finishing here.
        switch (calPersonOperationEnum) {
            case OP_AUDIT:
                return true;
            case OP_UNAUDIT:
                return true;
            case OP_ADDCALPERSON:
                return false;
            case OP_ADDEXCCALPERSON:
                return false;
            case OP_ADDHISCALPERSON:
                return false;
            case OP_REFRESH:
                return false;
            case OP_VIEWBAKINFO:
                return true;
            case OP_DELCALPERSON:
                return true;
            default:
                return true;
        }
    }

    @Override
    protected boolean isSelectData() {
        // 判断是否需要选择操作数据
        if (!this.isSelectRequired()) {
            return false;
        }
        // calPersonOperationEnum is not declared in this class, so it is inherited and holds the
        // operation being handled. Once the base class says a selection is required, only audit,
        // unaudit and delete demand selected rows.
        switch (calPersonOperationEnum) {
            case OP_AUDIT:
            case OP_UNAUDIT:
            case OP_DELCALPERSON:
                return true;
            case OP_ADDCALPERSON:
            case OP_ADDEXCCALPERSON:
            case OP_ADDHISCALPERSON:
            case OP_REFRESH:
            case OP_VIEWBAKINFO:
                return false;
            default:
                return false;
        }
    }

    @Override
    protected boolean isCanSelectData() {
        // 根据是否勾选数据，判断是否可以操作列表项
        if (isSelectData()) {
            switch (calPersonOperationEnum) {
                case OP_AUDIT:
                case OP_UNAUDIT:
                    return true;
                default:
                    break;
            }
        }
        return false;
    }

    @Override
    protected boolean checkCalPayrollTaskState(CalPayrollTaskStateEnum calPayrollTaskStateEnum) {
        // 检查核算任务状态
        switch (calPersonOperationEnum) {
            case OP_AUDIT:
                return false;
            case OP_UNAUDIT:
                return false;
            case OP_ADDCALPERSON:
                return true;
            case OP_ADDEXCCALPERSON:
                return true;
            case OP_ADDHISCALPERSON:
                return true;
            case OP_REFRESH:
                return true;
            case OP_DELCALPERSON:
                return false;
            case OP_VIEWBAKINFO:
                return true;
            default:
                return false;
        }
    }

    @Override
    protected void execute() {
        // Only audit, unaudit and delete store the "invokeOperation" flag in the page cache. Other
        // operations leave the cache unchanged.
        switch (calPersonOperationEnum) {
            case OP_AUDIT:
            case OP_UNAUDIT:
            case OP_DELCALPERSON:
                this.getPageCache().put("invokeOperation", "true");
                break;
            default:
                break;
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args, CalPayRollTask calPayRollTask) {
        // The operation's option carries the named variables set below (openTaxCal, needCreate)
        // and is checked for CallBackInvoke to tell a first pass from a reinvoked one.
        FormOperate formOperate = (FormOperate) args.getSource();
        OperateOption operateOption = formOperate.getOption();
        switch (calPersonOperationEnum) {
            case OP_ADDCALPERSON:
                // checkTaskStatus shows its own error and marks the task Cancel on failure, so the
                // case only has to return.
                if (!this.checkTaskStatus(calPayRollTask)) {
                    return;
                }
                // 是否可以增加核算人员
                ISWCAppCache appCache = SWCAppCache.get("cache_getperson_key_%s");
                // Fetching the people who can be added runs asynchronously, and its progress is
                // kept in an app cache keyed by task id. This lookup stops a second fetch from
                // starting while one is still running.
                CalGetCouldAddPersonProgressInfo calGetCouldAddPersonProgressInfo = appCache.get(CalPersonHelper.getPersonProgresKey(calPayRollTask.getCalPayRollTaskId()),
                        CalGetCouldAddPersonProgressInfo.class);
                // For example, a cached entry at 40 percent reopens the existing progress view and
                // returns. An entry at 100 percent, or no entry at all, starts a new fetch and a
                // new progress view.
                if (calGetCouldAddPersonProgressInfo != null && calGetCouldAddPersonProgressInfo.getPercent() < 100) {
                    CalPersonListHelper.showGetAddProgress(this.getView(), true);
                    return;
                }
                CalPersonHelper.asyncGetCouldAddFileVids(calPayRollTask.getCalPayRollTaskId());
                CalPersonListHelper.showGetAddProgress(this.getView());
                break;
            case OP_ADDEXCCALPERSON:
                if (!this.checkTaskStatus(calPayRollTask)) {
                    return;
                }
                // Exceptional people are added through a separate modal picker, after the same
                // status and rule-version checks.
                this.showAddEXCcalpersonPage();
                break;
            case OP_ADDHISCALPERSON:
                if (!this.checkTaskStatus(calPayRollTask)) {
                    return;
                }
                this.showAddHisCalpersonPage();
                break;
            case OP_REFRESH:
                // 校验核算任务状态
                if (CalPayrollTaskStateEnum.APPROVALED.getCode().equals(calPayRollTask.getPayRollTaskStatus())) {
                    calPayRollTask.setCancelEnum(CalPayRollTask.CancelEnum.Cancel);
                    this.getView()
                            .showErrorNotification(ResManager.loadKDString("核算任务已审批通过，不允许再更新核算人员。", "CalPersonOperateList_10", "swc-hsas-formplugin", new Object[0]));
                    return;
                } else if (CalPayrollTaskStateEnum.DISUSED.getCode().equals(calPayRollTask.getPayRollTaskStatus())) {
                    calPayRollTask.setCancelEnum(CalPayRollTask.CancelEnum.Cancel);
                    this.getView()
                            .showErrorNotification(ResManager.loadKDString("核算任务已废弃，不允许再更新核算人员。", "CalPersonOperateList_11", "swc-hsas-formplugin", new Object[0]));
                    return;
                }
                SWCDataServiceHelper taskHelper = new SWCDataServiceHelper("hsas_calpayrolltask");
                // The task is reloaded here because the passed object does not carry period or
                // scene version. If the period is missing or has id 0, or the scene version is
                // missing, refresh is cancelled without a message.
                DynamicObject taskDy = taskHelper.queryOne(calPayRollTask.getCalPayRollTaskId());
                DynamicObject periodDy = taskDy.getDynamicObject("period");
                DynamicObject scenevDy = taskDy.getDynamicObject("payrollscenev");
                if (periodDy == null || periodDy.getLong("id") == 0 || scenevDy == null) {
                    calPayRollTask.setCancelEnum(CalPayRollTask.CancelEnum.Cancel);
                    return;
                }
                // 校验规则版本
                if (!CalPersonListHelper.validateRuleVersion(calPayRollTask.getCalPayRollTaskId(), this.getView(), false)) {
                    calPayRollTask.setCancelEnum(CalPayRollTask.CancelEnum.Cancel);
                    return;
                }
                // 判断是否更新全部数据,选中0条时为更新全部数据
                BillList billList = (BillList) this.getControl("billlistap");
                ListSelectedRowCollection selectedRows = billList.getSelectedRows();
                // With no rows selected, the refresh waits for the chooseAllConfirm reply, which
                // starts the full refresh. With rows selected, the progress view starts at once.
                if (selectedRows.size() == 0) {
                    //未选中单据，提示：未选择核算人员，点击确定将对全部核算人员执行更新操作。
                    String title = ResManager.loadKDString("未选择核算人员，\r\n点击确定将对全部核算人员执行更新操作。",
                            "CalPersonOperateList_0", "swc-hsas-formplugin", new Object[0]);
                    ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener("chooseAllConfirm", this);
                    this.getView().showConfirm(title, MessageBoxOptions.OKCancel, confirmCallBackListener);
                    this.getPageCache().put("isUpDataConfirm", "1");
                } else {
                    CalPersonListHelper.showGetRefreshProgress("updateandadd", this.getView());
                }
                // Confirm is set on both branches, the same marker other cases use when a dialog
                // or progress view carries the operation on.
                calPayRollTask.setCancelEnum(CalPayRollTask.CancelEnum.Confirm);
                break;
            case OP_VIEWBAKINFO:
                // The task id comes from the form's custom parameter "payrolltaskdataid", the same
                // key read by the add pages, the delete callback and pageRelease.
                Long payrolltaskId = ((Long) this.getView().getFormShowParameter().getCustomParam("payrolltaskdataid"));
                ListShowParameter parameter = new ListShowParameter();
                // The form id depends on the task's country; see getViewBakFormId.
                parameter.setBillFormId(getViewBakFormId(calPayRollTask));
                parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                parameter.getListFilterParameter().setFilter(new QFilter("caltask", "=", payrolltaskId));
                // The page id is derived from this page's id plus "viewbak", so each list page
                // gets its own history page id.
                parameter.setPageId(this.getView().getPageId() + "viewbak");
                parameter.setCustomParam("caltaskid", payrolltaskId);
                // The sort order cached for this list under "calpersonorderby" is carried over, so
                // the history list opens in the same order.
                String orderby = this.getPageCache().get("calpersonorderby");
                if (SWCStringUtils.isNotEmpty(orderby)) {
                    parameter.getListFilterParameter().setOrderBy(orderby);
                }
                CalStepHelper.setPageDrawer(this.getView(), parameter);
                getView().showForm(parameter);
                break;
            case OP_AUDIT:
                String taskType = calPayRollTask.getTaskType();
                // For any task type other than "0", the tax switch is passed on, needCreate is set
                // to "0", and the retro-record check below is skipped entirely.
                if (!SWCStringUtils.equals("0", taskType)) {
                    operateOption.setVariableValue("openTaxCal", calPayRollTask.getOpenTaxCal());

                    // 不需要创建回溯变动记录
                    operateOption.setVariableValue("needCreate", "0");
                    return;
                }
                // CallBackInvoke is present only when continue_audit_callback reinvoked the audit.
                // The retro check then must not run again, or the user would be prompted in a
                // loop.
                if (operateOption.tryGetVariableValue("CallBackInvoke", new RefObject<>())) {
                    // 剔除用户选择无需创建回溯记录的人员
                    String noNeedAudit = this.getPageCache().get("noNeedAudit");
                    String personIds = this.getPageCache().get("retro_person");
                    // Rows are filtered only when the user declined to continue (noNeedAudit set)
                    // and the retro people were cached. For example, if rows 1, 2 and 3 are
                    // selected and retro_person is "2,3", only person 1 goes on to audit.
                    if (!SWCStringUtils.isEmpty(noNeedAudit) && !SWCStringUtils.isEmpty(personIds)) {
                        List<Long> personIdList = Arrays.stream(personIds.split(",")).map(Long::parseLong).collect(Collectors.toList());
                        ListSelectedRowCollection listSelectedData = args.getListSelectedData();
                        for (Iterator<ListSelectedRow> iterator = listSelectedData.iterator(); iterator.hasNext(); ) {
                            ListSelectedRow next = iterator.next();
                            Long personId = (Long) next.getPrimaryKeyValue();
                            if (personIdList.contains(personId)) {
                                iterator.remove();
                            }
                        }
                        // Both cache keys are cleared before the empty check, so a later audit
                        // always starts from a clean cache.
                        this.getPageCache().remove("retro_person");
                        this.getPageCache().remove("noNeedAudit");
                        // If every selected person was a retro person, for example a selection of
                        // 2 and 3 with retro_person "2,3", nothing is left to audit. The operation
                        // is cancelled and the task's audit hold is released.
                        if (SWCListUtils.isEmpty(listSelectedData)) {
                            args.setCancel(true);
                            calPayRollTask.setCancelEnum(CalPayRollTask.CancelEnum.Cancel);
                            PayrollTaskHelper.release("hsas_calpayrolltask", String.valueOf(calPayRollTask.getCalPayRollTaskId()), CalPersonOperationEnum.OP_AUDIT.getOperationKey());
                            return;
                        } else {
                            args.setListSelectedData(listSelectedData);
                            return;
                        }
                    }
                    // When the user chose to continue, the selection is left as is. needCreate and
                    // openTaxCal already arrived in the reinvoked option.
                    return;
                }
                BillList personList = (BillList) this.getControl("billlistap");
                ListSelectedRowCollection selected = personList.getSelectedRows();
                // With no selection on the first pass, none of the audit variables are set.
                if (SWCListUtils.isEmpty(selected)) {
                    return;
                }
                List<Long> personIdList = selected.stream().map(single -> (Long) single.getPrimaryKeyValue()).collect(Collectors.toList());
                // 校验是否有回溯记录过的数据需要审核
                RetroCalService retroCalService = new RetroCalService();
                // The returned map goes from person id to a file number for each selected person
                // whose monitored data changed after that person's last calculation.
                Map<Long, String> fileNumberPersonMap = retroCalService.checkPersonHasCalRecordChange(calPayRollTask.getCalPayRollTaskId(), personIdList);
                // 存在计算后调整过监听数据的人员，提示是否继续审核
                if (fileNumberPersonMap.size() > 0) {
                        Map<Integer, String> btnNameMaps = new HashMap<>();
                        btnNameMaps.put(MessageBoxResult.Cancel.getValue(), ResManager.loadKDString("取消","CalPersonOperateList_14","swc-hsas-formplugin",new Object[0]));
                        btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("继续审核","CalPersonOperateList_15","swc-hsas-formplugin",new Object[0]));
                        MessageBoxOptions options = MessageBoxOptions.OKCancel;
                        String title = ResManager.loadKDString("以下数据上次计算完成后调整过监听数据，需要重新计算，是否需要继续审核？继续审核，将会自动生成回溯事件转到下期处理。","CalPersonOperateList_16","swc-hsas-formplugin",new Object[0]);
                        ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("continue_audit_callback", this);
                        String fileNumberStr = String.join(",", fileNumberPersonMap.values());
                        this.getView()
                                .showConfirm(title, fileNumberStr,options, ConfirmTypes.Save, confirmCallBacks, btnNameMaps, calPayRollTask.getOpenTaxCal());
                        calPayRollTask.setCancelEnum(CalPayRollTask.CancelEnum.Confirm);
                        // The ids are cached as one comma-joined string, for example ids 7 and 9
                        // become "7,9". The reinvoked audit splits the string and parses the ids
                        // back to longs.
                        List<String> personIds = fileNumberPersonMap.keySet().stream().map(single -> single + "").collect(Collectors.toList());
                        this.getPageCache().put("retro_person", String.join(",", personIds));

                } else {
                    // 不存在回溯记录的,判断税款计算开关是否打开
                    operateOption.setVariableValue("openTaxCal", calPayRollTask.getOpenTaxCal());
                    // 不需要创建回溯变动记录
                    operateOption.setVariableValue("needCreate", "0");
                }
                break;
            case OP_UNAUDIT:
                // The check cancels the task when it has no calculation people or when none of
                // them can be resolved for this app. See checkPersonStatus.
                if (!this.checkPersonStatus(calPayRollTask, getCheckRightAppId("/UHMBBGZQ65X"))) {
                    return;
                }
                // Only the first pass prompts. The reinvoked unaudit carries CallBackInvoke and
                // goes straight through.
                if (!operateOption.tryGetVariableValue("CallBackInvoke", new RefObject<>())) {
                    this.unAuditValidator(args, calPayRollTask);
                }
                break;
            case OP_DELCALPERSON:
                // An approved task refuses deletion. Other task states reach the confirmation.
                if (CalPayrollTaskStateEnum.APPROVALED.getCode().equals(calPayRollTask.getPayRollTaskStatus())) {
                    calPayRollTask.setCancelEnum(CalPayRollTask.CancelEnum.Cancel);
                    this.getView()
                            .showErrorNotification(ResManager.loadKDString("核算任务已审批通过，不允许再删除核算人员。", "CalPersonOperateList_2", "swc-hsas-formplugin", new Object[0]));
                    return;
                }
                ListView listV = (ListView) this.getView();
                ListSelectedRowCollection selectedDelRows = listV.getSelectedRows();
                // A null or empty selection counts as no selection, matching the test in
                // getConfirmDeleteTitle.
                boolean isDeleteSelectEmpty = selectedDelRows == null || selectedDelRows.isEmpty();
                // A delete-all is offered only when the base class does not require a selection.
                // It is flagged with isDeleteAllConfirm, which the deleteConfirm reply reads to
                // decide how to collect ids.
                if (!this.isSelectRequired() && isDeleteSelectEmpty) {
                    // 多条记录+全删
                    String allDelTitle = getConfirmDeleteTitle(calPayRollTask, null);
                    ConfirmCallBackListener allDelListener = new ConfirmCallBackListener("deleteConfirm", this);
                    this.getView().showConfirm(allDelTitle, MessageBoxOptions.OKCancel, allDelListener);
                    // isDeleteConfirm marks a confirmation that is still open. pageRelease checks
                    // it to release the delete lock if the page closes before the user answers.
                    this.getPageCache().put("isDeleteConfirm", "1");
                    this.getPageCache().put("isDeleteAllConfirm", "1");
                    calPayRollTask.setCancelEnum(CalPayRollTask.CancelEnum.Confirm);
                } else {
                    // 删除单条记录/多条记录
                    this.getPageCache().remove("isDeleteAllConfirm");
                    String delTitle = getConfirmDeleteTitle(calPayRollTask, selectedDelRows);
                    ConfirmCallBackListener delConfirmCallBackListener = new ConfirmCallBackListener("deleteConfirm", this);
                    this.getView().showConfirm(delTitle, MessageBoxOptions.OKCancel, delConfirmCallBackListener);
                    this.getPageCache().put("isDeleteConfirm", "1");
                    calPayRollTask.setCancelEnum(CalPayRollTask.CancelEnum.Confirm);
                }
                break;
            default:
                break;
        }
    }

    /**
     * 查看历史数据,根据国家返回历史核算记录快照报表
     * @param calPayRollTask 入参
     * @return 报表标识
     */
    private String getViewBakFormId(CalPayRollTask calPayRollTask) {
        //查询国家
        Long countryId = calPayRollTask.getCountryId();
        // When the task object carries no country, the stored task is read. If it has no country
        // either, the default snapshot form is returned without a locale lookup.
        if (countryId == null || countryId == 0l) {
            SWCDataServiceHelper taskHelper = new SWCDataServiceHelper("hsas_calpayrolltask");
            DynamicObject taskDy = taskHelper.queryOriginalOne("id,country.id", calPayRollTask.getCalPayRollTaskId());
            if (taskDy != null) {
                countryId = taskDy.getLong("country.id");
            }
            if (countryId == null || countryId == 0l) {
                return "hsas_calpersonbakview";
            }
        }
        // Otherwise a locale page configured under the HSAS_CALPERSON_OP_VIEWBAKINFO_PAGE group
        // for the country is looked up. For example, a task object with country id 5 queries the
        // locale page for country 5, and that page's object type id becomes the form id.
        SWCDataServiceHelper localeHelper = new SWCDataServiceHelper("hsbs_localepage");
        QFilter sceneFilter = new QFilter("group.number", "=", "HSAS_CALPERSON_OP_VIEWBAKINFO_PAGE");
        QFilter countryFilter = new QFilter("country.id", "=", countryId);
        DynamicObject localePage = localeHelper.queryOriginalOne("id,objecttype.id", new QFilter[] { sceneFilter, countryFilter });
        if (localePage != null) {
            String objectTypeId = localePage.getString("objecttype.id");
            if (SWCStringUtils.isNotEmpty(objectTypeId)) {
                return objectTypeId;
            }
        }
        // The default snapshot form is used when no locale page exists or its object type id is
        // empty.
        return "hsas_calpersonbakview";
    }

    private static String getConfirmDeleteTitle(CalPayRollTask calPayRollTask, ListSelectedRowCollection selectedDelRows) {
        Long calPayRollTaskId = calPayRollTask.getCalPayRollTaskId();
        SWCDataServiceHelper taskHelper = new SWCDataServiceHelper("hsas_calpayrolltask");
        // The task's tax switch and its payroll group's country are read in one query.
        DynamicObject task = taskHelper.queryOriginalOne("id,calrulev.opentaxcal,payrollgroupv.country.id", calPayRollTaskId);
        long countryId = task.getLong("payrollgroupv.country.id");
        Boolean enableCloudTaxCal = TaxCalServiceHelper.getTaxCalEnableStatusByCountryId(countryId);
        // The tax warning is added only when the cloud tax calculation is not enabled for the
        // country and the rule's opentaxcal value equals "2".
        boolean isUseCalTax = !enableCloudTaxCal
                && SWCStringUtils.equals("2", task.getString("calrulev.opentaxcal"));
        // A null or empty selection means delete-all, which chooses between the two message forms
        // in each branch.
        boolean isDeleteAll = selectedDelRows == null || selectedDelRows.isEmpty();
        String delTitle;
        if (isUseCalTax) {
            if (isDeleteAll) {
                // 多条记录 + 全删 + 税款计算
                delTitle = ResManager.loadKDString("默认对全部核算人员进行删除。若核算人员已经生成个税人员报送数据，"
                        + "删除核算人员的同时将删除这些人员已生成的个税人员报送数据，确认继续？",
                    "CalPersonOperateList_19", "swc-hsas-formplugin", new Object[0]);
            } else {
                // 多条记录 + 部分删 + 税款计算
                delTitle = ResManager.loadKDString("若核算人员已经生成个税人员报送数据，"
                        + "删除核算人员的同时将删除这些人员已生成的个税人员报送数据，是否继续？",
                    "CalPersonOperateList_17", "swc-hsas-formplugin", new Object[0]);
            }

        } else if (isDeleteAll) {
            // 多条记录 + 全删
            delTitle = ResManager.loadKDString("默认对全部核算人员进行删除，将无法恢复，确认继续？",
                    "CalPersonOperateList_20", "swc-hsas-formplugin", new Object[0]);
        } else {
            // 多条记录 + 部分删
            delTitle = ResManager.loadKDString("删除选择的{0}条记录后，将无法恢复，确定要删除该记录？",
                    "CalPersonOperateList_9", "swc-hsas-formplugin",
                    new Object[] { selectedDelRows.size() });
        }
        return delTitle;
    }

    private boolean checkPersonStatus(CalPayRollTask calPayRollTask, String appId) {
        // A task with no calculation people cannot be unaudited, so the task is cancelled with no
        // message.
        List<Long> calPersons = calPayRollTask.getCalPersons();
        if (SWCListUtils.isEmpty(calPersons)) {
            calPayRollTask.setCancelEnum(CalPayRollTask.CancelEnum.Cancel);
            return false;
        }
        GenBizDataService service = new GenBizDataService();
        // The service is given the people, the fixed id string and the app id. If it returns no
        // objects, the operation is cancelled.
        List<DynamicObject> calPersonObjs = service.getCalPersonObjs(calPersons, "47162f66000000ac", appId);
        if (SWCListUtils.isEmpty(calPersonObjs)) {
            calPayRollTask.setCancelEnum(CalPayRollTask.CancelEnum.Cancel);
            return false;
        }
        return true;
    }

    private boolean checkTaskStatus(CalPayRollTask calPayRollTask) {
        // 核算任务状态判断，是否允许
        if (CalPayrollTaskStateEnum.APPROVALED.getCode().equals(calPayRollTask.getPayRollTaskStatus())) {
            calPayRollTask.setCancelEnum(CalPayRollTask.CancelEnum.Cancel);
            this.getView()
                    .showErrorNotification(ResManager.loadKDString("核算任务已审批通过，不允许再添加核算人员。", "CalPersonOperateList_1", "swc-hsas-formplugin", new Object[0]));
            return false;

        } else if (CalPayrollTaskStateEnum.DISUSED.getCode().equals(calPayRollTask.getPayRollTaskStatus())) {
            calPayRollTask.setCancelEnum(CalPayRollTask.CancelEnum.Cancel);
            this.getView()
                    .showErrorNotification(ResManager.loadKDString("核算任务已废弃，不允许再添加核算人员。", "CalPersonOperateList_5", "swc-hsas-formplugin", new Object[0]));
            return false;
        }
        // 校验规则版本
        if (!CalPersonListHelper.validateRuleVersion(calPayRollTask.getCalPayRollTaskId(), this.getView(), true)) {
            calPayRollTask.setCancelEnum(CalPayRollTask.CancelEnum.Cancel);
            return false;
        }
        // Confirm is set even on success. This is the marker the add operations leave in place
        // when they continue to a progress view or a picker.
        calPayRollTask.setCancelEnum(CalPayRollTask.CancelEnum.Confirm);
        return true;
    }

    /**
     * Nothing runs after the operation on this page. Every follow-up goes through a confirm
     * callback or a progress view.
     */
    @Override
    protected void afterDoOperation(AfterDoOperationEventArgs args, CalPayRollTaskContext calPayRollTaskContext) {
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        // 调用基类确认回调表单标识key
        super.confirmCallBack(messageBoxClosedEvent);
        String confirmKey = messageBoxClosedEvent.getCallBackId();
        switch (confirmKey) {
            case "chooseAllConfirm":
                // Only Yes starts the full refresh. Any other answer releases the distributed
                // lock, which would otherwise stay held after the cancelled refresh.
                if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
                    CalPersonListHelper.showGetRefreshProgress("updateandadd", this.getView());
                } else {
                    // 释放分布式锁
                    this.releaseDistributedLock();
                }
                break;
            case "deleteConfirm":
                // The pending flag is removed before the answer is read, so once the user has
                // answered, pageRelease falls back to the base class.
                this.getPageCache().remove("isDeleteConfirm");
                Long calPayRollTaskId = (Long) this.getView().getFormShowParameter().getCustomParam("payrolltaskdataid");
                if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
                    // 尝试锁定核算任务
                    String errorCode = CalPersonHelper.tryLock(calPayRollTaskId, CalPersonLockEnum.DELETE);
                    if (SWCStringUtils.isNotEmpty(errorCode)) {
                        this.getView().showErrorNotification(errorCode);
                        return;
                    }
                    List<Long> selectIds;
                    // The delete-all flag is read and removed at once, so it applies to this reply
                    // only.
                    String isDeleteAllStr = this.getPageCache().get("isDeleteAllConfirm");
                    this.getPageCache().remove("isDeleteAllConfirm");
                    // 点击确定时，若为全删，校验有查看权限，且符合过滤条件的员工数据
                    if (SWCStringUtils.equals(isDeleteAllStr, "1")) {
                        String permItemId = CalPersonOperationEnum.OP_DELCALPERSON.getPermission();
                        // For delete-all, the ids come from the people the current user may delete
                        // under the data rules and the list's query filters, not from the visible
                        // page.
                        Set<Long> fitDataRuleIds = CalPersonListHelper.getCalPersonFitDataRuleIdsByCalTask(
                                RequestContext.get().getCurrUserId(),
                                getCheckRightAppId("/UHMBBGZQ65X"),
                                permItemId,
                                null,
                                calPayRollTaskId,
                                getQueryFilters(calPayRollTaskId, null, permItemId));
                        // When nothing matches, the delete lock just taken is released before the
                        // tip is shown, because no delete task will release it.
                        if (fitDataRuleIds == null || fitDataRuleIds.isEmpty()) {
                            // 未找到符合条件的数据，返回提示
                            CalPersonHelper.releaseLock(calPayRollTaskId, CalPersonOperationEnum.OP_DELCALPERSON.getOperationKey());
                            this.getView().showTipNotification(ResManager.loadKDString("未找到符合条件的数据。",
                                    "AbstractCalPersonList_4", "swc-hsas-formplugin", new Object[0]));
                            return;
                        }
                        selectIds = new ArrayList<>(fitDataRuleIds);
                    } else {
                        ListView tempView = (ListView) this.getView();
                        ListSelectedRowCollection selectedRows = tempView.getSelectedRows();
                        selectIds = selectedRows.stream().map(o -> (Long) o.getPrimaryKeyValue()).collect(Collectors.toList());
                    }

                    // Up to 5000 people are deleted in this request, and the result is shown at
                    // once. Above that, for example 6000, the delete runs in a pool thread and a
                    // progress view follows it.
                    int total = selectIds.size();
                    if (total <= 5000) {
                        List<String> errMsgList = new DeleteCalPersonTask().execute(selectIds, calPayRollTaskId, getCheckRightAppId("/UHMBBGZQ65X"));
                        IFormView view = this.getView();
                        CalPersonListHelper.showDelResult(total, errMsgList, view);

                        // 更新列表
                        IFormView parentView = view.getParentView();
                        // The parent list is refreshed and the action sent to it only when the
                        // parent is a list view. Otherwise only the result message appears.
                        if (parentView instanceof IListView) {
                            ((IListView) parentView).refresh();
                            this.getView().sendFormAction(parentView);
                        }
                    } else {
                        RequestContext ctx = RequestContext.get();
                        // The progress entry with the total is stored in the app cache under the
                        // task's delete-progress key before the thread starts, so the progress
                        // view finds an entry when it opens.
                        CalPersonOPProgressInfo progressinfo = new CalPersonOPProgressInfo();
                        progressinfo.setTotal(total);
                        ISWCAppCache appCache = SWCAppCache.get("hsas");
                        appCache.put(CalPersonHelper.getDelPersonProgresKey(calPayRollTaskId), progressinfo);
                        ThreadPools.executeOnce("SALARYDELPERSON_POOL_ASYNC", () -> {
                            try {
                                // The caller's request context is copied into the pool thread, so
                                // the delete runs as the same user. Exceptions are only logged.
                                RequestContext.copyAndSet(ctx);
                                new DeleteCalPersonTask().execute(selectIds, calPayRollTaskId, getCheckRightAppId("/UHMBBGZQ65X"));
                            } catch (Exception e) {
                                LOGGER.error("deleteConfirm error", e);
                            }
                        });
                        CalPersonHelper.showDelPersonProgress(calPayRollTaskId, this.getView());
                    }
                    // The operation log entry is written on both paths once the delete has been
                    // run or started.
                    String opKey = CalPersonOperationEnum.OP_DELCALPERSON.getOperationKey();
                    MultiLangEnumBridge bridge = new MultiLangEnumBridge("删除核算人员成功。", "CalPersonOperateList_12",
                            "swc-hsas-formplugin");
                    SWCOpLogServiceHelper.addOpLog("hsas", "hsas_calperson", opKey, "", bridge);
                }
                break;
            case "donothing_unaudit":
                // Yes reinvokes unaudit with CallBackInvoke, so beforeDoOperation skips the prompt
                // on the second pass. Any other answer releases the distributed lock.
                if (messageBoxClosedEvent.getResult().equals(MessageBoxResult.Yes)) {
                    OperateOption operateOption = OperateOption.create();
                    operateOption.setVariableValue("CallBackInvoke", "true");
                    this.getView().invokeOperation(CalPersonOperationEnum.OP_UNAUDIT.getOperationKey(), operateOption);
                } else {
                    // 释放分布式锁
                    this.releaseDistributedLock();
                }
                break;
            case "continue_audit_callback":
                OperateOption operateOption = OperateOption.create();
                // The audit is reinvoked whatever the answer. Declining caches noNeedAudit, so the
                // second pass drops the retro people and no retro change records are created.
                // Accepting keeps them and asks for the records with needCreate "1".
                if (!messageBoxClosedEvent.getResult().equals(MessageBoxResult.Yes)) {
                    // 用户取消审批，不需要创建回溯变动记录
                    this.getPageCache().put("noNeedAudit", Boolean.TRUE.toString());
                    operateOption.setVariableValue("needCreate", "0");
                }else {
                    // 需要创建回溯变动记录
                    operateOption.setVariableValue("needCreate", "1");
                }
                operateOption.setVariableValue("CallBackInvoke", "true");
                // This restores the tax switch that beforeDoOperation stored as the confirm box's
                // custom value.
                operateOption.setVariableValue("openTaxCal", messageBoxClosedEvent.getCustomVaule());
                this.getView().invokeOperation(CalPersonOperationEnum.OP_AUDIT.getOperationKey(), operateOption);
                break;
            default:
                break;
        }
    }

    private void unAuditValidator(BeforeDoOperationEventArgs args, CalPayRollTask calPayRollTask) {
        // The reply comes back with the unaudit operation key as callback id. The current
        // operation is cancelled, so unaudit runs only when it is invoked again with
        // CallBackInvoke.
        this.getView()
                .showConfirm(ResManager.loadKDString("反审核时，会删除生成的发放明细和分摊明细，同时废弃掉报盘失效、已解薪、银行卡变更中的发放明细，是否确认?",
                        "HSASCalTableList_118", "swc-hsas-formplugin", new Object[0]),
                        MessageBoxOptions.OKCancel, ConfirmTypes.Default,
                        new ConfirmCallBackListener(calPersonOperationEnum.getOperationKey()));
        calPayRollTask.setCancelEnum(CalPayRollTask.CancelEnum.Confirm);
        args.setCancel(true);
    }

    private void showAddEXCcalpersonPage() {
        Long payrolltaskId = ((Long) this.getView().getFormShowParameter().getCustomParam("payrolltaskdataid"));
        // The list is built for hsas_addexcpersonf7, then its form id is set to
        // hsas_addpersonlist. It opens modally and carries the task id under the same custom
        // parameter key.
        ListShowParameter form = ShowFormHelper.createShowListForm("hsas_addexcpersonf7", true);
        form.getOpenStyle().setShowType(ShowType.Modal);
        form.setFormId("hsas_addpersonlist");
        form.setCustomParam("payrolltaskdataid", payrolltaskId);
        this.getView().showForm(form);
    }

    private void showAddHisCalpersonPage() {
        Long payrolltaskId = ((Long) this.getView().getFormShowParameter().getCustomParam("payrolltaskdataid"));
        // Same pattern as the exceptional-person picker, using hsas_addhisfilef7 as the list and
        // hsas_addhiscalpersonlist as the form.
        ListShowParameter form = ShowFormHelper.createShowListForm("hsas_addhisfilef7", true);
        form.getOpenStyle().setShowType(ShowType.Modal);
        form.setFormId("hsas_addhiscalpersonlist");
        form.setCustomParam("payrolltaskdataid", payrolltaskId);
        this.getView().showForm(form);
    }

    @Override
    protected boolean operationMutex() {
        // 根据操作类型判断该事件是否需要互斥锁
        switch (calPersonOperationEnum) {
            case OP_AUDIT:
                return true;
            case OP_UNAUDIT:
                return true;
            case OP_ADDCALPERSON:
                return false;
            case OP_ADDEXCCALPERSON:
                return false;
            case OP_ADDHISCALPERSON:
                return false;
            case OP_REFRESH:
                return false;
            case OP_DELCALPERSON:
                return false;
            case OP_VIEWBAKINFO:
                return false;
            default:
                return true;
        }
    }

    @Override
    public void pageRelease(EventObject e) {
        // 删除确认未完成时释放删除锁，否则走基类释放逻辑
        String isDeleteConfirm = this.getPageCache().get("isDeleteConfirm");
        Long calPayRollTaskId = (Long) this.getView().getFormShowParameter().getCustomParam("payrolltaskdataid");
        if (SWCStringUtils.equals(isDeleteConfirm, "1")) {
            CalPersonHelper.releaseLock(calPayRollTaskId, CalPersonOperationEnum.OP_DELCALPERSON.getOperationKey());
        } else {
            super.pageRelease(e);
        }
    }
}
