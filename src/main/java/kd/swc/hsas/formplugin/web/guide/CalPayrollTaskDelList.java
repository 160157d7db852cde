/*
 * Deletes or abandons payroll calculation tasks from a list, in a confirm-then-run flow.
 * beforeDoOperation marks each selected task as Confirm or Cancel based on its status, its person
 * count and whether any tax person records are already sent. showConfirm and cancelOperation open
 * a modal confirm form, and closedCallBack invokes the operation again with CallBackInvoke when
 * the form returns "1". execute then runs on a thread pool: for each valid task it checks the
 * calc-person permission, deletes the task's calc persons and invokes the delete or abandon
 * operation. Failure messages go to the app cache, and each task's progress is reported through
 * processHandler.
 */
package kd.swc.hsas.formplugin.web.guide;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.service.operation.OperationServiceImpl;
import kd.swc.hsas.business.cal.vo.CalPayRollTaskContext;
import kd.swc.hsas.business.task.DeleteCalPersonTask;
import kd.swc.hsbp.business.cal.helper.PayrollTaskHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.business.threadpool.SWCThreadPoolFactory;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.enums.CalPayrollTaskStateEnum;
import kd.swc.hsbp.common.enums.CalPersonOperationEnum;
import kd.swc.hsbp.common.util.SWCListUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.common.vo.CalPayRollTask;

/**
 * 列表删除、废弃核算任务
 *
 */
public final class CalPayrollTaskDelList extends AbstractCalPayRollTaskList {

    private static final Log logger = LogFactory.getLog(CalPayrollTaskDelList.class);

    /**
     * Returns the two operations this list handles, delete first and then abandon.
     */
    @Override
    protected List<CalPersonOperationEnum> operationKey() {
        List<CalPersonOperationEnum> calPersonOperationEnums = new ArrayList<>();
        calPersonOperationEnums.add(CalPersonOperationEnum.OP_DELETE);     //删除
        calPersonOperationEnums.add(CalPersonOperationEnum.OP_ABANDON); // 废弃
        return calPersonOperationEnums;
    }

    /**
     * Allows every operation at this level. The "delete calc person" permission is checked later,
     * per task, inside execute.
     */
    @Override
    protected boolean hasPerm(CalPersonOperationEnum calPersonOperationEnum) {
        return true;
    }

    @Override
    protected void execute() {
        // Delete and abandon share one block. The chosen operation is read again in excuteTaskOp
        // to pick the operation key.
        switch (calPersonOperationEnum) {
            case OP_DELETE:
            case OP_ABANDON: {
                this.getPageCache().put("invokeOperation", "true");

                List<CalPayRollTask> validDatas = calPayRollTaskContext.getValidDatas();
                // Only tasks that passed validation are loaded. Invalid ones are counted as
                // failures after the loop.
                List<Long> taskIds = validDatas.stream().map(CalPayRollTask::getCalPayRollTaskId).collect(Collectors.toList());
                // 加载id为taskIds的核算任务数据
                SWCDataServiceHelper taskHelper = new SWCDataServiceHelper("hsas_calpayrolltask");
                SWCDataServiceHelper calpersonHelper = new SWCDataServiceHelper("hsas_calperson");

                // Only id and calpersoncount are read from these rows later.
                DynamicObject[] tasks = taskHelper.queryOriginalArray("id,calpersoncount,status,taskstatus", new QFilter("id", "in", taskIds).toArray());
                // The handler must exist before the job is submitted, because the background
                // thread updates it for every task.
                createProcessHandler();
                String checkRightAppId = getCheckRightAppId("/UHMBBGZQ65X");
                // Both permission results are computed on the calling thread and captured by the
                // lambda, so the background job does not query permissions itself.
                List<QFilter> authorizedDataRuleQFilter = SWCPermissionServiceHelper.getAuthorizedDataRuleQFilter(checkRightAppId,
                        "hsas_calperson", CalPersonOperationEnum.OP_DELCALPERSON.getPermission());
                boolean hasPerm = SWCPermissionServiceHelper.hasPerm(checkRightAppId,
                        "hsas_calperson", CalPersonOperationEnum.OP_DELCALPERSON.getPermission());

                ISWCAppCache appCache = SWCAppCache.get("SWC_PAYROLL_TASK");
                // The job runs after submission while openProcessHandler shows progress. Each task
                // ends in exactly one success or failure update.
                SWCThreadPoolFactory.getPayrolltaskOpThreadpool().execute(() -> {
                    try {
                        for (DynamicObject task : tasks) {
                            int calpersoncount = task.getInt("calpersoncount");
                            long taskId = task.getLong("id");
                            try {
                                // 存在核算人员时，需校验权限并先删除核算人员
                                if (calpersoncount > 0) {
                                    // 判断当前用户是否拥有删除核算人员的权限
                                    if (!hasPerm) {
                                        addErrorInfo(appCache, taskId, ResManager.loadKDString("当前用户无核算名单“删除核算人员”权限，执行失败。", "CalPayrollTaskDelList_3", "swc-hsas-formplugin"));
                                        continue;
                                    }
                                    //判断是否有删除核算名单中全部人员的权限
                                    QFilter filter = new QFilter("caltask", "=", taskId);
                                    // With no data-rule filter, the 1 != 1 condition makes the
                                    // query return no rows. Any task with persons then fails the
                                    // size check below.
                                    if (authorizedDataRuleQFilter != null) {
                                        authorizedDataRuleQFilter.forEach(filter::and);
                                    } else {
                                        filter.and(new QFilter("1", "!=", 1));
                                    }
                                    DynamicObjectCollection persons = calpersonHelper.queryOriginalCollection("id", filter.toArray());
                                    // Every person on the task must be visible under the data
                                    // rules. For example, calpersoncount 5 with only 3 visible
                                    // rows fails here, and no person is deleted.
                                    if (persons.size() < calpersoncount) {
                                        addErrorInfo(appCache, taskId, ResManager.loadKDString("当前用户无删除核算名单全部人员权限，执行失败。", "CalPayrollTaskDelList_4", "swc-hsas-formplugin"));
                                        continue;
                                    }
                                    List<Long> personIds = persons.stream().map(person -> person.getLong("id")).collect(Collectors.toList());
                                    // Persons are deleted before the task operation runs. A
                                    // failure here jumps to the catch, so the task itself is not
                                    // deleted or abandoned.
                                    new DeleteCalPersonTask().execute(personIds, taskId, checkRightAppId);
                                }
                                excuteTaskOp(appCache, taskId);
                            } catch (Exception e) {
                                // A failure on one task is logged and counted, and the loop goes
                                // on to the next task.
                                logger.error("删除、废弃人员报错：", e);
                                PayrollTaskHelper.release("hsas_calpayrolltask", String.valueOf(taskId), calPersonOperationEnum.getOperationKey());
                                processHandler.update(0, 1, calPayRollTaskContext.getTraceId(), taskId);
                            }
                        }
                        // Each task rejected during validation adds one failure, so the progress
                        // count covers all selected tasks.
                        List<CalPayRollTask> invalidDatas = calPayRollTaskContext.getInvalidDatas();
                        for (CalPayRollTask invalidData : invalidDatas) {
                            processHandler.update(0, 1, calPayRollTaskContext.getTraceId(), invalidData.getCalPayRollTaskId());
                        }
                    } catch (Exception e) {
                        // Catches anything thrown outside the per-task handling. It only logs, so
                        // no progress update is made for tasks that remain.
                        logger.error("删除、废弃人员报错：", e);
                    }
                });
                this.openProcessHandler();
            }
            default:
                break;
        }
    }

    /**
     * Runs the delete or abandon operation for one task through OperationServiceImpl. It calls
     * release for the task right after the call, whatever the result, and then records success or
     * an error message.
     */
    private void excuteTaskOp(ISWCAppCache appCache, long taskId) {
        // 执行删除或废弃操作
        OperateOption operateOption = OperateOption.create();
        // 自定义传参，屏蔽全部的权限拦截
        operateOption.setVariableValue("ishasright", "true");
        // Permission checks inside the operation are skipped, since the list has already checked
        // the task and its persons.
        operateOption.setVariableValue("skipCheckDataPermission", "true");
        operateOption.setVariableValue("skipCheckSpecialDataPermission", "true");
        OperationServiceImpl opImpl = new OperationServiceImpl();
        OperationResult operationResult = null;
        if (calPersonOperationEnum == CalPersonOperationEnum.OP_DELETE) {
            operationResult = opImpl.localInvokeOperation("delete", "hsas_calpayrolltask", new Object[]{taskId}, operateOption);
            PayrollTaskHelper.release("hsas_calpayrolltask", String.valueOf(taskId), calPersonOperationEnum.getOperationKey());
        } else if (calPersonOperationEnum == CalPersonOperationEnum.OP_ABANDON) {
            operationResult = opImpl.localInvokeOperation("abandon", "hsas_calpayrolltask", new Object[]{taskId}, operateOption);
            PayrollTaskHelper.release("hsas_calpayrolltask", String.valueOf(taskId), calPersonOperationEnum.getOperationKey());
        }
        // Prefers the first error or validation info's message over the overall result message,
        // when any infos exist.
        if (operationResult != null && !operationResult.isSuccess()) {
            String errorMsg = operationResult.getMessage();
            List<IOperateInfo> operateInfos = operationResult.getAllErrorOrValidateInfo();
            if (!SWCListUtils.isEmpty(operateInfos)) {
                errorMsg = operateInfos.get(0).getMessage();
            }
            addErrorInfo(appCache, taskId, errorMsg);
        } else {
            // 成功的进度条更新
            processHandler.update(1, 0, calPayRollTaskContext.getTraceId(), taskId);
        }
    }

    /**
     * Collects failure messages per trace and task in a set stored under traceId + "_" + taskId +
     * "opfail". For example, trace T1 and task 42 give "T1_42opfail". A repeated message is stored
     * once. It also calls release for the task and adds one failure to the progress.
     */
    private void addErrorInfo(ISWCAppCache appCache, long taskId, String info) {
        // 记录失败信息并更新进度条
        HashSet<String> errorInfos = appCache.get(calPayRollTaskContext.getTraceId() + '_' + taskId + "opfail", HashSet.class);
        // The set is created on the first failure for this key.
        if (errorInfos == null) {
            errorInfos = new HashSet<>(16);
        }
        errorInfos.add(info);
        appCache.put(calPayRollTaskContext.getTraceId() + '_' + taskId + "opfail", errorInfos);
        PayrollTaskHelper.release("hsas_calpayrolltask", String.valueOf(taskId), calPersonOperationEnum.getOperationKey());
        processHandler.update(0, 1, calPayRollTaskContext.getTraceId(), taskId);
    }

    /**
     * Sets each task to Confirm or Cancel with an error message. The tax-record check runs last
     * and can turn a Confirm into a Cancel.
     */
    @Override
    protected void beforeDoOperation(BeforeDoOperationEventArgs args, CalPayRollTask calPayRollTask) {
        String taskStatus = calPayRollTask.getTaskStatus();
        // 校验核算任务状态是否符合删除、废弃条件
        switch (calPersonOperationEnum) {
            case OP_DELETE:
                // Delete is refused only when the status is not created, uncalculated or disused
                // and the task has persons. A task with zero persons passes in any status.
                if (!SWCStringUtils.equals(CalPayrollTaskStateEnum.CREATE.getCode(), taskStatus) && !SWCStringUtils.equals(CalPayrollTaskStateEnum.UNCAL.getCode(), taskStatus)
                        && !SWCStringUtils.equals(CalPayrollTaskStateEnum.DISUSED.getCode(), taskStatus) && calPayRollTask.getCalpersoncount() != 0) {
                    calPayRollTask.setCancelEnum(CalPayRollTask.CancelEnum.Cancel);
                    String errorTip = ResManager.loadKDString("核算任务状态不为“已创建”、“未计算”、“已废弃”，不符合删除条件。", "CalPayrollTaskDelList_2", "swc-hsas-formplugin");
                    calPayRollTask.setCalPayRollTaskValidatorErrorMsg(errorTip);
                } else {
                    calPayRollTask.setCancelEnum(CalPayRollTask.CancelEnum.Confirm);
                }
                break;
            case OP_ABANDON:
                // Abandon is refused when the status is not created or uncalculated and the task
                // has persons or is already disused. A disused task with zero persons is refused;
                // other statuses with zero persons pass.
                if (!SWCStringUtils.equals(CalPayrollTaskStateEnum.CREATE.getCode(), taskStatus) && !SWCStringUtils.equals(CalPayrollTaskStateEnum.UNCAL.getCode(), taskStatus)
                        && (calPayRollTask.getCalpersoncount() != 0 || SWCStringUtils.equals(CalPayrollTaskStateEnum.DISUSED.getCode(), taskStatus))) {
                    calPayRollTask.setCancelEnum(CalPayRollTask.CancelEnum.Cancel);
                    String errorTip = ResManager.loadKDString("核算任务状态不为“已创建”、“未计算”，不符合废弃条件。", "CalPayrollTaskDelList_1", "swc-hsas-formplugin");
                    calPayRollTask.setCalPayRollTaskValidatorErrorMsg(errorTip);
                } else {
                    calPayRollTask.setCancelEnum(CalPayRollTask.CancelEnum.Confirm);
                }
                break;
            default:
                break;
        }
        // 判断核算任务中是否存在已经报送的人员
        QFilter filter = new QFilter("caltask", "=", calPayRollTask.getCalPayRollTaskId());
        // Any calc-task tax record with sendstatus "sended" blocks both operations.
        filter.and("sendstatus", "=", "sended");
        SWCDataServiceHelper taxRecordHelper = new SWCDataServiceHelper("hsas_taxpersonrecord");
        int count = taxRecordHelper.count(filter.toArray());
        if (count > 0) {
            String errorTip = ResManager.loadKDString("核算任务存在个税人员信息已报送的名单不能删除或废弃。", "CalPayrollTaskDelList_6", "swc-hsas-formplugin");
            calPayRollTask.setCancelEnum(CalPayRollTask.CancelEnum.Cancel);
            calPayRollTask.setCalPayRollTaskValidatorErrorMsg(errorTip);
        }
    }

    @Override
    protected void showConfirm(List<CalPayRollTask> confirmDatas) {
        CalPayRollTaskContext calPayRollTaskContext = this.getCalPayRollTaskContext();
        FormShowParameter parameter = new FormShowParameter();
        parameter.setCustomParam("calPayRollTaskContext", JSON.toJSONString(calPayRollTaskContext));
        parameter.setFormId("hsas_delcaltaskconfirm");
        parameter.setCloseCallBack(new CloseCallBack(this, "hsas_delcaltaskconfirm"));
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        String operationName = calPayRollTaskContext.getCalPersonOperationEnum().getOperationName();
        // The caption fills {0} with the operation name, so one key serves both delete and
        // abandon.
        String caption = ResManager.loadKDString("{0}确认", "CalPayrollTaskDelList_5", "swc-hsas-formplugin", operationName);
        parameter.setCaption(caption);
        this.getView().showForm(parameter);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        String actionId = event.getActionId();
        switch (actionId) {
            case "hsas_delcaltaskconfirm":
                CalPayRollTaskContext calPayRollTaskContext = this.getCalPayRollTaskContext();
                String returnData = (String) event.getReturnData();
                if (SWCStringUtils.equals(returnData, "1")) {
                    // When this check returns true, the lock is released and the operation is not
                    // invoked.
                    if (SWCPermissionServiceHelper.checkCancelDataAndFunctionRight(this.getView(), true)) {
                        releaseDistributedLock();
                        return;
                    }
                    OperateOption operateOption = OperateOption.create();
                    operateOption.setVariableValue("CallBackInvoke", "true");
                    this.getView().invokeOperation(calPayRollTaskContext.getCalPersonOperationEnum().getOperationKey(), operateOption);
                } else {
                    // The lock is released only when a context exists.
                    if (calPayRollTaskContext != null) {
                        releaseDistributedLock();
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected boolean checkCalPayrollTaskState(CalPayrollTaskStateEnum calPayrollTaskStateEnum) {
        return true;
    }

    @Override
    protected void cancelOperation(BeforeDoOperationEventArgs args) {
        args.setCancel(true);
        CalPayRollTaskContext calPayRollTaskContext = this.getCalPayRollTaskContext();
        FormShowParameter parameter = new FormShowParameter();
        parameter.setCustomParam("calPayRollTaskContext", JSON.toJSONString(calPayRollTaskContext));
        parameter.setFormId("hsas_delcaltaskconfirm");
        parameter.setCloseCallBack(new CloseCallBack(this, "hsas_delcaltaskconfirm"));
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        String operationName = calPayRollTaskContext.getCalPersonOperationEnum().getOperationName();
        String caption = ResManager.loadKDString("{0}确认", "CalPayrollTaskDelList_5", "swc-hsas-formplugin", operationName);
        parameter.setCaption(caption);
        this.getView().showForm(parameter);
    }
}
