/*
 * Runs the two payslip operations on the calculation-result list: releasing payslips and
 * recovering them. beforeDoOperation first cancels either operation for retro tasks, or for tasks
 * whose after-calculation scheme is not the common scheme. It then sends release to toCreateSalary
 * and recovery to toRecoverSalary. Those count the eligible calculation-person rows, store the
 * counts in the page cache, and then open the release form, a confirmation form, or start recovery
 * at once. closedCallBack reads each dialog's result by its action id and starts the background
 * work after a mutex check. The cache keys unPayCount, payedCount and recoverNum carry the counts
 * to the later forms, so counting must run before those forms open.
 */
package kd.swc.hsas.formplugin.web.cal;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.list.IListView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.business.cal.helper.PaySalarySlipHelper;
import kd.swc.hsas.business.cal.service.RetroCalService;
import kd.swc.hsas.business.cal.vo.CalPayRollTaskContext;
import kd.swc.hsas.business.calpayrolltask.CalPayrollTaskHelper;
import kd.swc.hsas.business.payrollscene.constant.SWCPayRollSceneConstant;
import kd.swc.hsas.business.payrollscene.service.SWCPayRollSceneService;
import kd.swc.hsas.common.enums.ReleaseSalarySlipEnum;
import kd.swc.hsas.formplugin.web.guide.AbstractCalPersonList;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.dto.salary.CalSalarySlipViewDTO;
import kd.swc.hsbp.common.enums.CalPersonOperationEnum;
import kd.swc.hsbp.common.enums.ReleaseStateEnum;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.common.vo.CalPayRollTask;

/**
 * Description: 核算结果列表批量工资条功能入口
 */
public final class HSASCalTableListSalaryPlugin extends AbstractCalPersonList {

    /**
     * Used only by toCreateSalary to trace the task id, the selected ids, the release-timing enum
     * and the counts it derives.
     */
    private Log log = LogFactory.getLog(HSASCalTableListSalaryPlugin.class);

    @Override
    protected List<CalPersonOperationEnum> operationKey() {
        // Only release and recovery are handled by this list plugin; any other operation falls to
        // the default branches below and does nothing.
        List<CalPersonOperationEnum> calPersonOperationEnums = new ArrayList<>();
        calPersonOperationEnums.add(CalPersonOperationEnum.OP_CREATESALARY);
        calPersonOperationEnums.add(CalPersonOperationEnum.OP_RECOVERSALARY);
        return calPersonOperationEnums;
    }

    @Override
    protected boolean operationMutex() {
        // Returning false here does not drop mutual exclusion: closedCallBack and
        // showRecoverConfirm call CalPayrollTaskHelper.checkCalPayRollTaskIsMutex themselves
        // before starting background work.
        return false;
    }

    @Override
    protected boolean isSelectData() {
        // The result is simply the value of isSelectRequired(): true when rows must be ticked,
        // false when the default whole-data scope is allowed.
        if (!isSelectRequired()) // 允许默认
        {
            return false;
        }
        return true;
    }

    @Override
    protected boolean isCanSelectData() {
        // Because isSelectData() mirrors isSelectRequired(), one of the two branches always
        // returns true, so the final false is never reached.
        if (!isSelectRequired()) // 是否为“允许默认全部数据，不应该选择，也可以选择操作”
        {
            return true;
        } // 允许没勾选时默认操作全部/筛选
        if (isSelectData()) // 是否为“应该勾选数据，但是必须要操作勾选数据”
        {
            return true;
        }
        return false;
    }

    @Override
    protected String getAsyncBatchConfirmMsg(CalPersonOperationEnum opEnum, ListSelectedRowCollection selectedRows) {
        // A custom confirmation is given only for recovery with nothing ticked, because the
        // operation then covers every payslip of the task; in every other case null is returned.
        if (opEnum == CalPersonOperationEnum.OP_RECOVERSALARY
                && (selectedRows == null || selectedRows.isEmpty())) {
            return ResManager.loadKDString("默认对全部工资条进行回收，确认继续？", "HSASCalTableListSalaryPlugin_10",
                    "swc-hsas-formplugin", new Object[0]);
        }
        return null;
    }

    /**
     * 当前操作类型业务点校验
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args, CalPayRollTask calPayRollTask) {
        // When the task id is null or not positive, the retro and scheme checks are skipped and
        // the operation switch below runs directly.
        Long taskId = calPayRollTask.getCalPayRollTaskId();

        //根据核算后处理方案判断是否能进行发放
        if( taskId != null && taskId > 0){
            // calPersonOperationEnum is inherited state holding the operation currently being run.
            switch (calPersonOperationEnum){
                case OP_CREATESALARY:
                case OP_RECOVERSALARY:
                    RetroCalService retroCalService = new RetroCalService();
                    // A retro calculation task cannot release or recover payslips, so the task is
                    // cancelled and the message names the refused operation.
                    Boolean retroType = retroCalService.checkTaskIsRetroType(taskId);
                    if(retroType){
                        calPayRollTask.setCancelEnum(CalPayRollTask.CancelEnum.Cancel);
                        this.getView().showTipNotification(ResManager.loadKDString("该核算任务为回溯任务，不可进行{0}操作。",
                                "CalPayRollTaskApproveBillList_7", "swc-hsas-formplugin", calPersonOperationEnum.getOperationName()));
                        return;
                    }else{
                        SWCPayRollSceneService sceneService = SWCPayRollSceneService.createInstance();
                        // A task with no after-calculation scheme passes; a task whose scheme id
                        // differs from COMMON_SCHEME_ID is cancelled, since only that scheme
                        // allows payslip operations.
                        DynamicObject schemeAfterCalObj = sceneService.getAfterCalObjByTask(taskId);
                        if (schemeAfterCalObj != null){
                            Long schemeAfterCalId = schemeAfterCalObj.getLong("id");
                            if (SWCPayRollSceneConstant.COMMON_SCHEME_ID.compareTo(schemeAfterCalId) !=0 ){
                                calPayRollTask.setCancelEnum(CalPayRollTask.CancelEnum.Cancel);
                                this.getView().showTipNotification(ResManager.loadKDString("该核算任务的核算后处理类型为非薪资发放，不支持进行发放及工资条相关操作。",
                                        "CalPayrollTaskSalarySlipList_9", "swc-hsas-formplugin", schemeAfterCalObj.getString("number")));
                                return;
                            }
                        }
                    }
                    break;
            }
        }

        //发放工资校验 加密参与核算和操作互斥
        switch (calPersonOperationEnum) {
            case OP_CREATESALARY:

                // An empty selection does not block release; it only warns that the whole task
                // will be used, which matches toCreateSalary counting by task id when no ids are
                // given.
                ListSelectedRowCollection selectedRows = ((IListView) this.getView()).getSelectedRows();
                if (selectedRows == null || selectedRows.isEmpty()) {
                    this.getView().showTipNotification(ResManager.loadKDString("未勾选数据时默认操作全部数据。",
                        "HSASCalTableListSalaryPlugin_11",
                        "swc-hsas-formplugin", new Object[0]));
                }

                // A true result from the parameter-lock check cancels at once, so the encryption
                // check and the counting are never reached.
                if (PaySalarySlipHelper.checkSalarySlipParameterLock(this.getView())) {
                    calPayRollTask.setCancelEnum(CalPayRollTask.CancelEnum.Cancel);
                    return;
                }

                // Counting and the forms that follow run only when the encryption check passes.
                if (!PaySalarySlipHelper.checkEncrypt(this.getView())) {
                    calPayRollTask.setCancelEnum(CalPayRollTask.CancelEnum.Cancel);
                } else {
                    toCreateSalary(calPayRollTask);
                }
                break;
            case OP_RECOVERSALARY:
                // Recovery has no lock or encryption check here; its checks are the single-row
                // status check and the mutex check in showRecoverConfirm.
                toRecoverSalary(calPayRollTask);
                break;
            default:
                break;
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        String actionId = event.getActionId();
        Map<String, Object> returnData = (Map<String, Object>) event.getReturnData();

        // A null return means the dialog closed without data, so the list is only refreshed.
        if ((returnData != null)) {
            // An explicit isOk of false means the user declined, so the distributed lock is
            // released; the confirmed branches below do not release it here.
            if ((Boolean) returnData.get("isOk")) {
                IListView view = (IListView) this.getView();
                CalPayRollTaskContext calPayRollTaskContext = this
                    .getCalPayRollTaskContext();
                List<CalPayRollTask> calPayRollTasks = calPayRollTaskContext
                    .getValidDatas();
                // Only the first valid task is used, because this list always works on one
                // calculation task.
                if (calPayRollTasks == null) {
                    return;
                }

                List<Long> calPersons = calPayRollTasks.get(0).getCalPersons(); // 当前单据选中的人员明细id列表(为空说明勾选了全部或者勾选未查询的数据)

                CalPayRollTask calPayRollTask = calPayRollTasks.get(0);
                String errorMsg = null;

                // Each case matches a CloseCallBack action id: releaseSalaryFormCloseCallBack
                // comes from showReleaseSalaryViewForm, recoverSalarySlip from showRecoverConfirm,
                // and the operation-key id from the confirmation form opened in toCreateSalary.
                switch (actionId) {
                    case "createsalary":
                        // After the partial-count confirmation, the release form opens using the
                        // counts toCreateSalary already cached.
                        showReleaseSalaryViewForm();
                        break;
                    case "recoverSalarySlip":
                        // The mutex is checked again just before the background recovery starts;
                        // on a conflict only the error shows and nothing is sent.
                        errorMsg = CalPayrollTaskHelper
                            .checkCalPayRollTaskIsMutex(calPayRollTask,
                                calPayRollTaskContext
                                    .getCalPersonOperationEnum());
                        if (SWCStringUtils.isNotEmpty(errorMsg)) {
                            this.getView().showErrorNotification(errorMsg);
                            break;
                        }
                        recoverSalarySlip(calPersons);
                        String msgRecover = ResManager.loadKDString(
                            "后台已开始进行工资条回收处理，请耐心等候。", "CalPayrollTaskList_33",
                            "swc-hsas-formplugin", new Object[0]);
                        this.getView().showSuccessNotification(msgRecover);
                        // The refresh shows the changed payslip statuses; the release case does
                        // not refresh.
                        view.refresh();
                        break;
                    case "releaseSalaryFormCloseCallBack":
                        errorMsg = CalPayrollTaskHelper
                            .checkCalPayRollTaskIsMutex(calPayRollTask,
                                calPayRollTaskContext.getCalPersonOperationEnum());
                        if (SWCStringUtils.isNotEmpty(errorMsg)) {
                            this.getView().showErrorNotification(errorMsg);
                            break;
                        }
                        // The success message appears only when the helper reports that release
                        // started.
                        if (releaseSalarySlip(returnData, calPersons)) { // 如果返回成功
                            String msg = ResManager.loadKDString(
                                "后台已开始进行发布工资条处理，请耐心等候。", "CalPayrollTaskList_32",
                                "swc-hsas-formplugin", new Object[0]);
                            this.getView().showSuccessNotification(msg);
                        }
                        break;
                    default:
                        break;
                }
            } else {
                this.releaseDistributedLock();// 释放锁
            }
        } else {
            ((IListView) this.getView()).refresh();
        }
    }

    /**
     * Builds the release request from the release form's result: the chosen payslip view DTO, the
     * useview flag, and the current task id. It returns whatever
     * PaySalarySlipHelper.releaseSalarySlip reports, with the last two flags fixed to false.
     */
    private boolean releaseSalarySlip(Map<String, Object> returnData,
        List<Long> calPersons)
    {
        CalSalarySlipViewDTO dto = (CalSalarySlipViewDTO) returnData
            .get("calSalarySlipView");
        Boolean isUseOldView;
        // A missing useview entry becomes FALSE, so the helper never gets a null flag.
        if (returnData.get("useview") == null) {
            isUseOldView = Boolean.FALSE;
        } else {
            isUseOldView = (Boolean) returnData.get("useview");
        }
        // Only the current list's task is released, even though the helper takes a list.
        List<Long> taskIdList = Collections.singletonList(getCalTaskId());

        return PaySalarySlipHelper.releaseSalarySlip(this.getView(), dto,
            taskIdList, calPersons,
            isUseOldView, Boolean.FALSE, Boolean.FALSE);
    }

    /**
     * 发放工资
     */
    private void showReleaseSalaryViewForm() {

        // 根据核算任务id，查询国家等信息
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calpayrolltask");
        // The task is read by the current task id only to get its country and org for the release
        // form.
        QFilter qFilter = new QFilter("id", "=", getCalTaskId());

        DynamicObject task = helper.queryOriginalOne(
            "id,country.id,org.id",
            new QFilter[] {qFilter});

        String countryId = task.getString("country.id");

        IPageCache pageCache = this.getPageCache();
        // These counts were stored by toCreateSalary; the form is reached only after that method
        // cached them, so parseInt has values to read.
        String unPayCount = pageCache.get("unPayCount");
        String payedCount = pageCache.get("payedCount");
        FormShowParameter releaseSalaryViewForm = PaySalarySlipHelper.getReleaseSalaryViewForm(Integer.parseInt(unPayCount), Integer.parseInt(payedCount));
        // The org goes in as a one-element JSON array, e.g. org id 7 becomes [7].
        releaseSalaryViewForm.setCustomParam("orgIdList", JSON.toJSONString(Collections.singletonList(task.getLong("org.id"))));
        releaseSalaryViewForm.setCustomParam("countryId", countryId);
        // 设置默认选中的工资条模板
        releaseSalaryViewForm.setCustomParam("salaryViewId", PaySalarySlipHelper.getDefaultSalarySlipView(getCalTaskId(), Collections.singletonList(task.getLong("org.id"))));
        // This id sends the form's result to the releaseSalaryFormCloseCallBack case in
        // closedCallBack.
        releaseSalaryViewForm.setCloseCallBack(new CloseCallBack(this, "releaseSalaryFormCloseCallBack"));
        this.getView().showForm(releaseSalaryViewForm);
    }

    private void toCreateSalary(CalPayRollTask calPayRollTask) {
        // A null or empty list means no rows were ticked, and the count then covers the whole
        // task.
        List<Long> calPersonIds = calPayRollTask.getCalPersons();
        log.info("[toCreateSalary] start, calTaskId={}, calPersonIds={}", getCalTaskId(), calPersonIds);
        SWCDataServiceHelper calTableHelper = new SWCDataServiceHelper("hsas_calperson");

        List<Long> calPayRollTaskIds = new ArrayList<>();
        calPayRollTaskIds.add(getCalTaskId());
        Map<Long, ReleaseSalarySlipEnum> releaseSalarySlip = PaySalarySlipHelper
            .getReleaseSalarySlip(calPayRollTaskIds);

        // The release-timing setting of this task; when it is null both counts stay 0 and the
        // error below cancels the operation.
        ReleaseSalarySlipEnum releaseSalarySlipEnum = releaseSalarySlip.get(getCalTaskId());
        log.info("[toCreateSalary] releaseSalarySlipEnum={}", releaseSalarySlipEnum);

        int unPayNum = 0;
        int payedNum = 0;

        if (releaseSalarySlipEnum != null) {
            // Limits rows to the calculation statuses that may release payslips under this timing
            // setting.
            QFilter calStatusFilter = PaySalarySlipHelper.getCanReleaseSalaryCalPersonFilter(releaseSalarySlipEnum);
            QFilter calTaskIdFilter = new QFilter("caltask", "=", getCalTaskId());
            // The task filter also requires calmainid = 0; it is used only when no ids were
            // ticked.
            calTaskIdFilter.and(new QFilter("calmainid", "=",0));

            // 可发布且工资条处于未发布状态的记录
            QFilter salaryUnPayFilter = PaySalarySlipHelper.getCanReleaseSalaryCalPersonSalaryStatusUnPayFilter();
            // 可发布且工资条处于已发布状态（重发）的记录
            QFilter salaryPayedFilter = PaySalarySlipHelper.getCanReleaseSalaryCalPersonSalaryStatusPayedFilter();
            // Ticked rows are counted by id alone, without the task or calmainid conditions.
            if (calPersonIds != null && !calPersonIds.isEmpty()) {
                QFilter calPersonIdFilter = new QFilter("id", "in", calPersonIds);
                unPayNum = calTableHelper.count(new QFilter[] {calPersonIdFilter, calStatusFilter, salaryUnPayFilter});
                payedNum = calTableHelper.count(new QFilter[] {calPersonIdFilter, calStatusFilter, salaryPayedFilter});
            } else {
                log.info("[toCreateSalary] calPersonIds is empty, count all data in calTask={}", getCalTaskId());
                unPayNum = calTableHelper.count(new QFilter[] {calTaskIdFilter, calStatusFilter, salaryUnPayFilter});
                payedNum = calTableHelper.count(new QFilter[] {calTaskIdFilter, calStatusFilter, salaryPayedFilter});
            }
            log.info("[toCreateSalary] calTaskId={}, unPayNum={}, payedNum={}, calPersonIds.size={}",
                getCalTaskId(), unPayNum, payedNum, calPersonIds == null ? 0 : calPersonIds.size());

            // Both counts are cached for showReleaseSalaryViewForm, which may run now or after the
            // confirmation dialog.
            getView().getPageCache().put("unPayCount", String.valueOf(unPayNum));
            getView().getPageCache().put("payedCount", String.valueOf(payedNum));
        } else {
            log.warn("[toCreateSalary] releaseSalarySlipEnum is null, calTaskId={}, will show error notification", getCalTaskId());
        }

        // 未发放和重发人数都为0的情况，弹出错误信息
        if (unPayNum + payedNum == 0) {
            log.warn("[toCreateSalary] no releasable data, calTaskId={}, releaseSalarySlipEnum={}, calPersonIds={}", getCalTaskId(), releaseSalarySlipEnum, calPersonIds);
            this.getView().showErrorNotification(ResManager.loadKDString("无法进行工资条发布：所选数据已发布或不发布工资条、未达到或未设置发布时点。",
                "HSASCalTableListSalaryPlugin_7", "swc-hsas-formplugin", new Object[0]));
            calPayRollTask.setCancelEnum(CalPayRollTask.CancelEnum.Cancel);
            return;
        }
        // The operation is confirmed before any form opens, so the background step continues from
        // the dialogs' callbacks.
        calPayRollTask.setCancelEnum(CalPayRollTask.CancelEnum.Confirm);

        // 应发放人数
        int totalNum = calPersonIds == null || calPersonIds.isEmpty() ? unPayNum + payedNum : calPersonIds.size();
        if (unPayNum + payedNum == totalNum) {
            showReleaseSalaryViewForm();
        } else {// 确认框
            FormShowParameter parameters = PaySalarySlipHelper.getPaySalConfirm(unPayNum, payedNum, totalNum, "calPerson", 1);
            // The callback id is the operation's key, which closedCallBack matches to open the
            // release form after confirmation.
            parameters.setCloseCallBack(new CloseCallBack(this, calPayRollTaskContext.getCalPersonOperationEnum().getOperationKey()));
            this.getView().showForm(parameters);
        }
    }

    private void toRecoverSalary(CalPayRollTask calPayRollTask) {
        OperateOption option = OperateOption.create();
        option.setVariableValue("name", "recoversalaryall");
        option.setVariableValue("pageId", this.getView().getPageId());
        option.setVariableValue("taskId", String.valueOf(calPayRollTask.getCalPayRollTaskId()));
        option.setVariableValue("confirm", "true");
        List<Long> idsCollect = null;
        List<QFilter> filters = new ArrayList<>(3);

        // 取勾选的数据，或者当前查询的所有数据
        idsCollect = calPayRollTask.getCalPersons();
        boolean noneSelected = idsCollect == null || idsCollect.isEmpty();
        // One ticked row is checked by its own status first, so a specific message can replace the
        // generic count-based failure.
        if (!noneSelected && idsCollect.size() == 1) {
            if (!checkRecoverStatusByOne(idsCollect.get(0))) {
                calPayRollTask.setCancelEnum(CalPayRollTask.CancelEnum.Cancel);
                return;
            }
        }

        QFilter idsFilter = noneSelected ? getTaskCalPersonFilter() : new QFilter("id", "in", idsCollect);
        filters.add(idsFilter);

        SWCDataServiceHelper calTableHelper = new SWCDataServiceHelper("hsas_calperson");

        // 查询符合回收条件的数据(全部数据)
        QFilter salaryFilter = new QFilter("salarystatus", "=", ReleaseStateEnum.RELEASED.getCode());
        QFilter calTableFilter = noneSelected ? getTaskCalPersonFilter() : new QFilter("id", "in", idsCollect);
        filters.add(salaryFilter);
        filters.add(calTableFilter);
        QFilter[] newFilters = new QFilter[filters.size()];
        newFilters = filters.toArray(newFilters);
        int recoverNum = calTableHelper.count(newFilters);
        // The count is cached for showRecoverConfirm, which reads it back instead of taking it as
        // a parameter.
        this.getPageCache().put("recoverNum", String.valueOf(recoverNum));
        // isAll is always false from this path.
        showRecoverConfirm(false, calPayRollTask);
    }

    /**
     * 显示工资条回收表单
     *
     * @param isAll      true:从标题菜单点击,false:从数据行点击
     * @param calPayRollTask
     */
    private void showRecoverConfirm(boolean isAll, CalPayRollTask calPayRollTask) {
        // A missing cache value leaves recoverNum at 0, which leads to the failure message below.
        int recoverNum = 0;
        List<Long> ids = calPayRollTask.getCalPersons();
        int totalNum = ids == null || ids.isEmpty()
                ? new SWCDataServiceHelper("hsas_calperson").count(new QFilter[] {getTaskCalPersonFilter()})
                : ids.size();

        String recoverNumString = this.getPageCache().get("recoverNum");
        if (StringUtils.isNotEmpty(recoverNumString)) {
            recoverNum = Integer.parseInt(recoverNumString);
        }

        // 1、如果是按行操作过来的会走这里
        // 2、如果是工具栏过来的，同时选中了一条数据而且数据没有问题，那么会从这里走
        if (!isAll && totalNum == 1 && recoverNum == 1) {
            String errorMsg = CalPayrollTaskHelper.checkCalPayRollTaskIsMutex(calPayRollTask, CalPersonOperationEnum.OP_RECOVERSALARY);
            if (SWCStringUtils.isNotEmpty(errorMsg)) {
                this.getView().showErrorNotification(errorMsg);
                calPayRollTask.setCancelEnum(CalPayRollTask.CancelEnum.Cancel);
                return;
            }
            this.getView().showSuccessNotification(ResManager.loadKDString("后台已开始进行工资条回收处理，请耐心等候。",
                "HSASCalTableListSalaryPlugin_9", "swc-hsas-formplugin", new Object[0]), 3000);
            recoverSalarySlip(ids);
            ((IListView) this.getView()).refresh();
            calPayRollTask.setCancelEnum(CalPayRollTask.CancelEnum.Confirm);
            return;
        }

        // No released payslip among the rows cancels the operation with an error.
        if (recoverNum == 0) {
            String msg = ResManager.loadKDString("回收失败，所选核算任务中核算记录未发布工资条，或发布的工资条已回收或已失效。",
                "HSASCalTableListSalaryPlugin_6",
                "swc-hsas-formplugin", new Object[0]);
            this.getView().showErrorNotification(msg);
            calPayRollTask.setCancelEnum(CalPayRollTask.CancelEnum.Cancel);
        } else {
            // A modal summary opens, e.g. total 5 and recoverable 3 give enable 3 and disenable 2;
            // calTableNum is 1 because one task is involved.
            FormShowParameter parameters = new FormShowParameter();
            parameters.getOpenStyle().setShowType(ShowType.Modal);
            // This id sends the dialog's result to the recoverSalarySlip case in closedCallBack.
            parameters.setCloseCallBack(new CloseCallBack(this, "recoverSalarySlip"));
            parameters.setCustomParam("totalNum", totalNum);
            parameters.setCustomParam("calTableNum", 1);
            parameters.setCustomParam("enable", recoverNum);
            parameters.setCustomParam("disenable", totalNum - recoverNum);
            parameters.setFormId("hsas_recoverconfirm");
            calPayRollTask.setCancelEnum(CalPayRollTask.CancelEnum.Confirm);
            this.getView().showForm(parameters);
        }
    }

    /**
     * Rows of the current task, used when no rows are ticked.
     */
    private QFilter getTaskCalPersonFilter() {
        QFilter filter = new QFilter("caltask", "=", getCalTaskId());
        filter.and(new QFilter("calmainid", "=", 0));
        return filter;
    }

    /**
     * 工资条回收
     */
    private void recoverSalarySlip(List<Long> calList) {
        // 工资条回收
        List<Long> taskIds = Collections.singletonList(getCalTaskId());
        // Recovery runs for the current task and the given rows, with the app id that
        // getCheckRightAppId returns for the given string.
        PaySalarySlipHelper.recoverSalarySlip(taskIds, calList,
                this.getCheckRightAppId("/UHMBBGZQ65X"));
    }

    /**
     * 判断是否能进行回收工资条
     *
     * @param calPersonId
     * @return true:可回收;false:不可回收
     */
    private boolean checkRecoverStatusByOne(Long calPersonId) {
        SWCDataServiceHelper calTableHelper = new SWCDataServiceHelper("hsas_calperson");
        // Reads the single row by id so its salarystatus and salary-file number can pick the
        // failure message.
        DynamicObject dynamicObject = calTableHelper.queryOne("calstatus,salarystatus,salaryfile", calPersonId);
        String salaryStatus = dynamicObject.getString("salarystatus");
        // Not released, unreleased or releasing means there is no payslip to recover.
        if (ReleaseStateEnum.NORELEASE.getCode().equals(salaryStatus)
                || ReleaseStateEnum.UNRELEASE.getCode().equals(salaryStatus)
                || ReleaseStateEnum.RELEASEING.getCode().equals(salaryStatus)) {
            String fileNumber = dynamicObject.getString("salaryfile.number");
            String failMessage = String
                    .format(Locale.ROOT,
                            ResManager.loadKDString("档案编号为%s的核算记录未发布工资条，无法回收。", "CalTableRecoverPaySalaryValidator_0",
                                    "swc-hsas-formplugin", new Object[0]),
                            fileNumber);
            this.getView().showErrorNotification(failMessage);
            return false;
        }
        // Recovered or recovering means recovery has already happened.
        if (ReleaseStateEnum.RECOVERED.getCode().equals(salaryStatus) || ReleaseStateEnum.RECOVEREING.getCode().equals(salaryStatus)) {
            String fileNumber = dynamicObject.getString("salaryfile.number");
            String failMessage = String.format(Locale.ROOT,
                    ResManager.loadKDString("档案编号为%s的核算记录发布的工资条已回收，无需再次回收。", "CalTableRecoverPaySalaryValidator_1",
                            "swc-hsas-formplugin", new Object[0]),
                    fileNumber);
            this.getView().showErrorNotification(failMessage);
            return false;
        }
        // An invalid payslip cannot be recovered.
        if (ReleaseStateEnum.INVALID.getCode().equals(salaryStatus)) {
            String fileNumber = dynamicObject.getString("salaryfile.number");
            String failMessage = String.format(Locale.ROOT,
                    ResManager.loadKDString("档案编号为%s的核算记录发布的工资条已失效，无法回收。", "CalTableRecoverPaySalaryValidator_2",
                            "swc-hsas-formplugin", new Object[0]),
                    fileNumber);
            this.getView().showErrorNotification(failMessage);
            return false;
        }
        // Any other status, such as RELEASED, allows the row to go on to counting.
        return true;
    }
}
