/*
 * Dispatches batch operations on payroll tasks selected in a list and tracks them until each
 * task's run ends. beforeDoOperation turns the selected rows into a CalPayRollTaskContext, or
 * restores it from the page cache when re-invoked with the CallBackInvoke variable. It then moves
 * tasks that fail the data-rule, history-type or per-task checks from the valid list to the
 * invalid list and releases each rejected task's lock. It caches the context, then either hands
 * off to showConfirm or calls execute() and cancels the platform operation. doOperation runs each
 * valid task on a thread pool against hsas_calperson in batches, reports counts to the process
 * handler, gathers error text in an app cache and opens a progress board whose close callback
 * shows a result form. The inherited fields calPayRollTaskContext and calPersonOperationEnum carry
 * state between these steps, and subclasses change behaviour through the protected hooks.
 */
package kd.swc.hsas.formplugin.web.guide;

import com.google.common.collect.Lists;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.service.operation.OperationServiceImpl;
import kd.hr.hbp.common.util.guava.ImmutableSetUtil;
import kd.swc.hsas.business.cal.helper.CalPayRollTaskCalHelper;
import kd.swc.hsas.business.cal.helper.CalPersonListHelper;
import kd.swc.hsas.business.cal.service.calperson.DefaultProcessHandler;
import kd.swc.hsas.business.cal.service.calperson.ProcessHandler;
import kd.swc.hsas.business.cal.vo.CalPayRollTaskContext;
import kd.swc.hsbp.business.cal.helper.PayrollTaskHelper;
import kd.swc.hsbp.business.historynew.BaseDataHisHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCShowFormServiceHelper;
import kd.swc.hsbp.business.threadpool.SWCThreadPoolFactory;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.enums.CalPersonOperationEnum;
import kd.swc.hsbp.common.util.SWCListUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.common.vo.CalPayRollTask;

import org.apache.commons.lang.exception.ExceptionUtils;

/**
 * 薪资核算任务列表的操作按钮分发
 */
public abstract class AbstractCalPayRollTaskList extends AbstractCalPersonOperation {
    private static final Log logger = LogFactory.getLog(AbstractCalPayRollTaskList.class);
    /**
     * Operate keys refused for tasks whose task type is "2"; checkTaskType looks up the button's
     * operate key here, so a key missing from this set is allowed for such tasks.
     */
    private static final Set<String> hisTaskBanOpKeySet = ImmutableSetUtil.of("donothing_cal", "donothing_cancelcal",
            "donothing_viewcalreporthis", "donothing_audit", "donothing_unaudit", "approve",
            new String[]{"disapprove", "createapprove", "showapprovedetail", "createpay", "donothing_viewpaydetail",
            "deletepaydetail", "donothing_createcostallot", "donothing_viewcostallotdetail", "donothing_delcostallot",
            "donothing_viewfeedback"});
    /**
     * Receives progress counts from the worker threads and from doOperation, and opens the
     * progress board; it is null until createProcessHandler runs.
     */
    protected ProcessHandler processHandler;

    /**
     * 创建处理器
     */
    protected void createProcessHandler() {
        // doOperation calls this before invokeOperation because the pooled jobs call
        // processHandler.update, so a subclass can override it to supply its own handler.
        this.processHandler = new DefaultProcessHandler();
    }

    /**
     * 有确认提示的子类需要重写该方法
     */
    protected void showConfirm(List<CalPayRollTask> confirmDatas) {
        // do nothing
    }

    /**
     * 需要权限控制的子类重写该方法
     */
    protected boolean hasPerm(CalPersonOperationEnum calPersonOperationEnum) {
        // The default grants every operation; when an override returns false, beforeDoOperation
        // shows an error naming the operation and cancels it.
        return true;
    }

    @Override
    public void pageRelease(EventObject e) {
        // Releases the context's lock only when the page closes mid-flow, meaning the context
        // exists, its operation is one this list handles, and neither the invokeOperation nor the
        // operationCompleted marker is in the page cache; once either marker is set, release is
        // left to the running operation, for example the worker threads in doInvokeOperation.
        CalPayRollTaskContext calPayRollTaskContext = this.getCalPayRollTaskContext();
        if (calPayRollTaskContext != null && operationKey().contains(calPayRollTaskContext.getCalPersonOperationEnum()) && this.getPageCache().get("invokeOperation") == null && this.getPageCache().get("operationCompleted") == null) {
            releaseDistributedLock(calPayRollTaskContext);
        }
        // Clears the app cache that beforeDoOperation filled with the serialized context and the
        // page id.
        final ISWCAppCache iswcAppCache = SWCAppCache.get("CalPayRollTaskOperationTest");
        iswcAppCache.clear();
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        // Maps the button's operate key to the operation enum; the field is also read later by
        // doValidate, invokeOp and the message helpers.
        this.calPersonOperationEnum = CalPersonOperationEnum.getCalOperationEnum(operateKey);
        if (this.calPersonOperationEnum == null) {
            // 普通保存或者按钮不需要处理
            return;
        }
        // Only operations listed by operationKey() go through the task pipeline; other known
        // operations fall through untouched.
        if (this.operationKey().contains(this.calPersonOperationEnum)) {
            if (!this.hasPerm(calPersonOperationEnum)) {
                this.getView().showErrorNotification(ResManager.loadKDString("您没有“核算名单”的“{0}”权限。", "AbstractCalPayRollTaskList_16", "swc-hsas-formplugin", calPersonOperationEnum.getOperationName()));
                args.setCancel(true);
                return;
            }
            OperateOption operateOption = formOperate.getOption();
            // A context already held in the field is reused as is, and only a missing one is
            // restored or built.
            if (calPayRollTaskContext == null) {
                // A re-invocation carrying the CallBackInvoke variable restores the context that
                // was serialized into the page cache further down, so the selection and earlier
                // results stay the same.
                if (operateOption.tryGetVariableValue("CallBackInvoke", new RefObject<>())) {
                    // 从页面缓存获取任务上下文
                    String strPayRollTaskContext = this.getView().getPageCache().get("calPayRollTaskContext");
                    calPayRollTaskContext = SerializationUtils.fromJsonString(strPayRollTaskContext, CalPayRollTaskContext.class);
                } else {
                    ListSelectedRowCollection listSelectedData = ((ListView) this.getView()).getSelectedRows();
                    // With isSelectData true, an empty selection is refused before any context is
                    // built or lock taken.
                    if (this.isSelectData() && listSelectedData.size() <= 0) {
                        this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "AbstractCalPayRollTaskList_8", "swc-hsas-formplugin"));
                        args.setCancel(true);
                        return;
                    }
                    // Groups the selected rows into one CalPayRollTask per task id, which
                    // initCalPayRollTaskContext then loads into the shared context.
                    Map<Long, CalPayRollTask> selectCalPayRollTaskMap = CalPayRollTaskCalHelper.groupCalPayRollTask(listSelectedData);
                    // 后置处理key中的数据过期
                    getPageCache().remove("invokeOperation");
                    this.getPageCache().remove("operationCompleted");
                    // 数据都丢到上下文中
                    initCalPayRollTaskContext(selectCalPayRollTaskMap);

                    // 执行子类做批量操作异常拦截
                    boolean doValidateChooseData = doValidateChooseData();
                    // A subclass veto cancels the whole batch, so the lock on the context just
                    // built must be released here, or nothing frees it.
                    if (!doValidateChooseData) {
                        args.setCancel(true);
                        releaseDistributedLock(this.calPayRollTaskContext);
                        return;
                    }

                    // 判断是否有权限
                    if (this.isSelectData() && calPayRollTaskContext.getValidDatas().size() > 0) {
                        String permItemName = PayrollTaskHelper.getPermItemName(formOperate.getPermissionItemId());
                        String displayName = EntityMetadataCache.getDataEntityType("hsas_calpayrolltask").getDisplayName().getLocaleValue();
                        Set<Long> fitDataRuleTasks = CalPersonListHelper.getFitDataRuleIds(RequestContext.get().getCurrUserId(), this.getCheckRightAppId("/UHMBBGZQ65X"), "hsas_calpayrolltask", formOperate.getPermissionItemId(), listSelectedData.getPrimaryKeyValues());
                        Iterator<CalPayRollTask> iterator = calPayRollTaskContext.getValidDatas().iterator();
                        while (iterator.hasNext()) {
                            CalPayRollTask calPayRollTask = iterator.next();
                            Long taskId = calPayRollTask.getCalPayRollTaskId();
                            if (!fitDataRuleTasks.contains(taskId)) {
                                // 没权限提示信息，移除任务，释放锁。
                                calPayRollTask.setCalPayRollTaskValidatorErrorMsg(String.format(Locale.ROOT, ResManager.loadKDString("您没有“薪资核算任务”“%s”的数据规则权限，请联系管理员。", "AbstractCalPayRollTaskList_18", "swc-hsas-formplugin"), formOperate.getOperateName()));
                                // Removing through the iterator avoids a
                                // ConcurrentModificationException on the valid list being walked.
                                iterator.remove();
                                calPayRollTaskContext.getInvalidDatas().add(calPayRollTask);
                                // The lock key is the entity name plus the task id plus the
                                // operation key, which is the same triple every other release in
                                // this class uses.
                                PayrollTaskHelper.release("hsas_calpayrolltask", String.valueOf(taskId), calPersonOperationEnum.getOperationKey());
                            }
                        }
                    }

                    // When no valid task is left, cancelOperation shows the collected reasons, and
                    // the cached context is dropped so a later callback cannot pick up this failed
                    // selection.
                    if (this.isSelectData() && calPayRollTaskContext.getValidDatas().size() <= 0) {
                        this.cancelOperation(args);
                        this.getView().getPageCache().remove("calPayRollTaskContext");
                        return;
                    }

                }
            }

            // 回调调用时不再重复校验
            List<CalPayRollTask> confirmDatas = new ArrayList<>(10);
            // Validation runs only on a fresh click, because on the callback path these tasks were
            // already validated before the confirmation was shown.
            if (!formOperate.getOption().tryGetVariableValue("CallBackInvoke", new RefObject<>())) {
                this.doValidate(args, confirmDatas);
            }

            // doValidate may have emptied the valid list, so the check runs again after it.
            if (this.isSelectData() && calPayRollTaskContext.getValidDatas().size() <= 0) {
                this.cancelOperation(args);
                this.getView().getPageCache().remove("calPayRollTaskContext");
                return;
            }

            // 将本次操作的上下文序列化放入缓存
            ISWCAppCache iswcAppCache = SWCAppCache.get("CalPayRollTaskOperationTest");
            // Puts a serialized copy of the context and the page id in a shared app cache, which
            // pageRelease clears.
            iswcAppCache.put("calPayRollTaskContext", SerializationUtils.toJsonString(calPayRollTaskContext));
            iswcAppCache.put("pageId", this.getView().getPageId());

            // The start time is set after the app-cache copy is written, so only the page-cache
            // copy below carries it.
            calPayRollTaskContext.setStartTime(new Date());
            this.getView().getPageCache().put("calPayRollTaskContext", SerializationUtils.toJsonString(calPayRollTaskContext));

            // Tasks that asked for confirmation divert to showConfirm, and the operation is
            // cancelled; a later call with CallBackInvoke restores the context from the page cache
            // and skips doValidate.
            if (confirmDatas.size() > 0) {
                showConfirm(confirmDatas);
                args.setCancel(true);
                return;
            }

            // args.cancel is checked because a per-task hook inside doValidate may have cancelled
            // the event; otherwise execute() does the work and the platform operation is always
            // cancelled.
            if ((!this.isSelectData() || calPayRollTaskContext.getValidDatas().size() > 0) && !args.cancel) {
                execute();
                args.setCancel(true);
            }

        }

    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        // Setting operationCompleted stops pageRelease from releasing locks that now belong to the
        // running operation.
        if (this.operationKey().contains(this.calPersonOperationEnum)) {
            this.getPageCache().put("operationCompleted", "true");
            OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
            // If any error carries the datamutex code, the platform's own message is hidden, and
            // the loop stops at the first match; each info is cast to OperateErrorInfo.
            List<IOperateInfo> allErrorOrValidateInfo = operationResult.getAllErrorOrValidateInfo();
            for (IOperateInfo iOperateInfo : allErrorOrValidateInfo) {
                OperateErrorInfo operateErrorInfo = (OperateErrorInfo) iOperateInfo;
                String errorCode = operateErrorInfo.getErrorCode();
                if (SWCStringUtils.equals("datamutex", errorCode)) {
                    operationResult.setShowMessage(false);
                    break;
                }
            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        Object data = closedCallBackEvent.getReturnData();
        // processCloseCallBack is the callback that openProcessHandler passes to the progress
        // board, and hsas_caloperationresult is the result form opened here.
        switch (actionId) {
            case "processCloseCallBack":
                if (data != null) {
                    FormShowParameter calOperationResultForm = CalPayRollTaskCalHelper.getModalFormShowParameter("hsas_caloperationresult");
                    calOperationResultForm.setCloseCallBack(new CloseCallBack(this, "hsas_caloperationresult"));
                    // Map return data ends the callback with no result form, and any other
                    // non-null value is passed to the result form as its calPayRollTaskContext
                    // parameter.
                    if (data instanceof Map) {
                        return;
                    } else {
                        calOperationResultForm.setCustomParam("calPayRollTaskContext", data);
                    }
                    this.getView().showForm(calOperationResultForm);
                }
                break;
            case "hsas_caloperationresult":
                // Closing the result form refreshes the list so the changed task statuses are
                // shown.
                this.getView().invokeOperation("refresh");
                break;
            default:
                break;
        }
    }

    @Override
    protected void cancelOperation(BeforeDoOperationEventArgs args) {
        // Cancels the operation and shows why each task was rejected.
        args.setCancel(true);
        this.showErrMsg();
    }

    protected void showErrMsg() {
        // Collects one validator message per invalid task, in list order.
        List<CalPayRollTask> invalidDatas = calPayRollTaskContext.getInvalidDatas();
        ArrayList<String> failMessages = new ArrayList<>(10);
        for (CalPayRollTask invalidData : invalidDatas) {
            failMessages.add(invalidData.getCalPayRollTaskValidatorErrorMsg());
        }
        // A single failure shows as a tip, while two or more, or none, open the operation result
        // form. For example, three invalid tasks give a summary counting 3 plus the three
        // messages.
        if (failMessages.size() == 1) {
            this.getView().showTipNotification(failMessages.get(0));
        } else {
            FormShowParameter parameters = SWCShowFormServiceHelper.getOperationResultParameter(this.calPersonOperationEnum.getOperationName(), MessageFormat.format(ResManager.loadKDString("共{0}个核算任务，均不符合处理条件。", "AbstractCalPayRollTaskList_12", "swc-hsas-formplugin"), invalidDatas.size(), invalidDatas.size()), failMessages);
            this.getView().showForm(parameters);
        }
    }

    /**
     * 单选操作单核算任务判断 <br>
     * 子类如有该类型的也需要调用
     *
     * @param listSelectedData 当前列表中选各项
     * @return 是否有不合法数据
     */
    protected boolean singleCalPayRollTaskValidator(ListSelectedRowCollection listSelectedData) {
        // Only OP_UNAUDIT and OP_DISAPPROVE require a single row. For example, two rows selected
        // for OP_UNAUDIT show a tip and return true, while two rows for any other operation return
        // false.
        if (listSelectedData.size() > 1) {
            switch (this.calPersonOperationEnum) {
                case OP_UNAUDIT:
                case OP_DISAPPROVE:
                    this.getView().showTipNotification(String.format(Locale.ROOT, ResManager.loadKDString("请单选核算任务%s。", "AbstractCalPayRollTaskList_11", "swc-hsas-formplugin"), this.calPersonOperationEnum.getOperationName()));
                    return true;
                default:
            }
        }

        return false;
    }

    /**
     * 子类做批量点击异常拦截，返false可以拦截
     */
    public boolean doValidateChooseData() {
        // The default lets every selection through; when an override returns false,
        // beforeDoOperation cancels and releases the lock.
        return true;
    }

    /**
     * 执行校验
     */
    private void doValidate(BeforeDoOperationEventArgs args, List<CalPayRollTask> confirmDatas) {
        // Walks the valid list in place, and every rejected task is removed through the iterator
        // and appended to the invalid list.
        List<CalPayRollTask> validDatas = this.calPayRollTaskContext.getValidDatas();
        Iterator<CalPayRollTask> iterator = validDatas.iterator();
        List<CalPayRollTask> invalidDatas = this.calPayRollTaskContext.getInvalidDatas();

        // 开始拦截
        FormOperate formOperate = (FormOperate) args.getSource();
        // 这个是与按钮强关联的，按钮操作什么，这就是操作什么
        String optKey = formOperate.getOperateKey();
        while (iterator.hasNext()) {
            CalPayRollTask calPayRollTask = iterator.next();

            // 是否为历史数据类型
            if (!checkTaskType(optKey, calPayRollTask)) {
                iterator.remove();
                invalidDatas.add(calPayRollTask);
                continue;
            }

            // 执行前校验
            try {
                // Runs the per-task beforeDoOperation hook, and any exception it throws rejects
                // only that task. The exception message becomes the task's error text and failure
                // cause, and the task's lock is released, while the other tasks carry on.
                this.beforeDoOperation(args, calPayRollTask);
            } catch (Exception e) {
                logger.error("核算任务批量操作业务校验异常", e);
                calPayRollTask.setCalPayRollTaskValidatorErrorMsg(e.getMessage());
                iterator.remove();
                invalidDatas.add(calPayRollTask);
                this.calPayRollTaskContext.getValidateCauseOfFailure().add(e.getMessage());
                PayrollTaskHelper.release("hsas_calpayrolltask", String.valueOf(calPayRollTask.getCalPayRollTaskId()), this.calPersonOperationEnum.getOperationKey());
                continue;
            }

            // A task that passed both checks is routed by the cancel state the hook left on it.
            afterDoValidator(args, confirmDatas, iterator, invalidDatas, calPayRollTask);
        }
        OperateOption option = formOperate.getOption();
        new ArrayList<>(option.getVariables().keySet()).forEach(option::removeVariable);
    }

    /**
     * 校验是否为历史核算任务，历史核算任务部分操作不可进行
     *
     * @param optKey        操作按钮key
     * @param calPayRollTask 单体任务
     */
    private boolean checkTaskType(String optKey, CalPayRollTask calPayRollTask) {
        // Tasks of any type other than "2" pass at once.
        if (!SWCStringUtils.equals(calPayRollTask.getTaskType(), "2")) {
            return true;
        }

        String errorMsg = null;
        // For a type "2" task, a banned key records the message on the task and in the context's
        // failure causes and releases the lock, and the caller then moves the task.
        if (hisTaskBanOpKeySet.contains(optKey)) {
            errorMsg = ResManager.loadKDString("历史数据导入类型的核算任务仅允许查询和发布工资条。", "AbstractCalPayRollTaskList_17", "swc-hsas-formplugin");
            calPayRollTask.setCalPayRollTaskValidatorErrorMsg(errorMsg);
            this.calPayRollTaskContext.getValidateCauseOfFailure().add(errorMsg);
            PayrollTaskHelper.release("hsas_calpayrolltask", String.valueOf(calPayRollTask.getCalPayRollTaskId()), this.calPersonOperationEnum.getOperationKey());
            return false;
        }

        return true;
    }

    private void afterDoValidator(BeforeDoOperationEventArgs args, List<CalPayRollTask> confirmDatas, Iterator<CalPayRollTask> iterator, List<CalPayRollTask> invalidDatas, CalPayRollTask calPayRollTask) {
        // Cancel rejects the task the same way an exception would, using the message the hook put
        // on the task.
        if (calPayRollTask.getCancelEnum() == CalPayRollTask.CancelEnum.Cancel) {
            iterator.remove();
            invalidDatas.add(calPayRollTask);
                this.calPayRollTaskContext.getValidateCauseOfFailure().add(calPayRollTask.getCalPayRollTaskValidatorErrorMsg());
            PayrollTaskHelper.release("hsas_calpayrolltask", String.valueOf(calPayRollTask.getCalPayRollTaskId()), this.calPersonOperationEnum.getOperationKey());
        } else if (calPayRollTask.getCancelEnum() == CalPayRollTask.CancelEnum.Confirm) {
            calPayRollTask.setCancelEnum(CalPayRollTask.CancelEnum.OK);
            confirmDatas.add(calPayRollTask);
        } else {
            // For an OK task, every variable of the button's OperateOption is copied into the
            // task's operation parameters, and doValidate removes them from the option once every
            // task is checked; doInvokeOperation later replays those parameters onto a fresh option.
            OperateOption option = ((FormOperate)args.getSource()).getOption();
            option.getVariables().forEach((key,value) -> {
                String s = calPayRollTask.getOperationParam().put(key, value);
            });
        }
    }

    public void doOperation() {
        // The handler must exist before invokeOperation, because the pooled jobs report progress
        // through it.
        this.createProcessHandler();
        this.invokeOperation();
        List<CalPayRollTask> invalidDatas = this.calPayRollTaskContext.getInvalidDatas();
        // Invalid tasks are reported to the board as fully failed. For example, an invalid task
        // with no cached person list and 120 persons counted in the database gives update(0, 120,
        // traceId, taskId).
        for (CalPayRollTask invalidData : invalidDatas) {
            List<Long> calPersons = invalidData.getCalPersons();
            int calPersonCount;
            if (SWCListUtils.isEmpty(calPersons)) {
                calPersonCount = CalPayRollTaskCalHelper.getCalPersonCount(invalidData.getCalPayRollTaskId());
            } else {
                calPersonCount = calPersons.size();
            }
            invalidData.setCountCalPersons(calPersonCount);
            this.processHandler.update(0, calPersonCount, this.calPayRollTaskContext.getTraceId(), invalidData.getCalPayRollTaskId());
        }
        // The board opens after every job is submitted, while those jobs may still be running.
        this.openProcessHandler();
    }

    protected void invokeOperation() {
        // Subclasses can override this to wrap or replace the per-task submission.
        this.doInvokeOperation();
    }

    /**
     * 循环对每个有效任务异步执行操作
     */
    protected void doInvokeOperation() {
        // Falls back to the cached context when the field is empty, and with no context at all
        // nothing is submitted.
        if (this.calPayRollTaskContext == null) {
            this.calPayRollTaskContext = this.getCalPayRollTaskContext();
        }
        if (this.calPayRollTaskContext == null) {
            return;
        }
        List<CalPayRollTask> validDatas = this.calPayRollTaskContext.getValidDatas();
        for (CalPayRollTask validData : validDatas) {
            List<Long> calPersons = validData.getCalPersons();
            // A task whose persons were not loaded passes null, and its worker queries them
            // itself.
            this.doInvokeOperation(calPersons, validData);
        }
    }

    protected void openProcessHandler() {
        // The board receives the close callback handled in closedCallBack and the serialized
        // context.
        Map<String, Object> param = new HashMap<>(2);
        param.put("closeCallBack", new CloseCallBack(this, "processCloseCallBack"));
        param.put("calPayRollTaskContext", SerializationUtils.toJsonString(this.calPayRollTaskContext));
        this.processHandler.open(this.getView(), String.format(Locale.ROOT, ResManager.loadKDString("薪资核算%s看板", "AbstractCalPayRollTaskList_0", "swc-hsas-formplugin"), this.calPersonOperationEnum.getOperationName()), param);
    }

    protected void doInvokeOperation(List<Long> calPersons, CalPayRollTask calPayRollTask) {
        // The option is built on the calling thread from the task's operation parameters plus
        // openTaxCal, and every batch of this task then reuses it.
        final Long calPayRollTaskId = calPayRollTask.getCalPayRollTaskId();

        final Map<String, String> operationParams = calPayRollTask.getOperationParam();
        final OperateOption operateOption = OperateOption.create();
        operationParams.forEach(operateOption::setVariableValue);
        operateOption.setVariableValue("openTaxCal", calPayRollTask.getOpenTaxCal());

        final String operationKey = this.calPersonOperationEnum.getOperationKey();
        // Runs on the payroll-task thread pool; the catch makes sure the task's lock is released
        // even when a batch throws.
        SWCThreadPoolFactory.getPayrolltaskOpThreadpool().execute(() -> {
            try {
                long startTime = System.currentTimeMillis();
                OperationServiceImpl opImpl = new OperationServiceImpl();
                List<Long> calPersonIds = calPersons;
                // With no preloaded list, queryCalPersons applies the data-rule filter, so the ids
                // here are already restricted to what the user may see.
                if (calPersonIds == null) {
                    calPersonIds = this.getCalPersonIds(calPayRollTask);
                }
                // With no persons, the board gets a zero result and the lock is released at once,
                // with no status update.
                if (calPersonIds.size() == 0) {
                    this.processHandler.update(0, 0, this.calPayRollTaskContext.getTraceId(), calPayRollTaskId);
                    PayrollTaskHelper.release("hsas_calpayrolltask", String.valueOf(calPayRollTask.getCalPayRollTaskId()), operationKey);
                    return;
                }

                // 一次处理5000个人
                List<List<Long>> partitionIds = Lists.partition(calPersonIds, 5000);
                for (List<Long> partitionId : partitionIds) {
                    long invokeTime = System.currentTimeMillis();
                    Long[] partCalPersonIds = new Long[partitionId.size()];
                    // The array is sized to the batch, so toArray fills it rather than allocating
                    // a new one.
                    this.invokeOp(calPayRollTaskId, operateOption, operationKey, opImpl, partitionId.size(), partitionId.toArray(partCalPersonIds));
                    logger.info("invoke {} op cost：{}", this.calPersonOperationEnum.getOperationName(), System.currentTimeMillis() - invokeTime);
                }
                // 更新薪资任务状态
                PayrollTaskHelper.updateCalPayRollTaskStatus(calPayRollTask.getCalPayRollTaskId());

                /* 线程执行结束释放锁 */
                PayrollTaskHelper.release("hsas_calpayrolltask", String.valueOf(calPayRollTask.getCalPayRollTaskId()), operationKey);
                logger.info("invoke {} 耗时：{}", this.calPersonOperationEnum.getOperationName(), (System.currentTimeMillis() - startTime));
            } catch (Exception e) {
                logger.error("doInvokeOperation erro", e);
                PayrollTaskHelper.release("hsas_calpayrolltask", String.valueOf(calPayRollTask.getCalPayRollTaskId()), operationKey);
            }
        });
    }

    protected void invokeOp(Long calPayRollTaskId, OperateOption operateOption, String operationKey, OperationServiceImpl opImpl, int total, Object[] ids) {
        // A null id array counts the whole total as failed and invokes nothing.
        if (ids == null) {
            logger.error("invoke {} fail：cause calPersons is empty", operationKey);
            this.processHandler.update(0, total, this.calPayRollTaskContext.getTraceId(), calPayRollTaskId);
            return;
        }
        int successCount = 0;
        int failCount;
        try {
            // The three option flags are set as the string "true" before the local call on
            // hsas_calperson.
            operateOption.setVariableValue("ishasright", String.valueOf(true));
            operateOption.setVariableValue("skipCheckDataPermission", String.valueOf(true));
            operateOption.setVariableValue("skipCheckSpecialDataPermission", String.valueOf(true));
            OperationResult operationResult = opImpl.localInvokeOperation(operationKey, "hsas_calperson", ids,
                    operateOption);
            this.handelOperationResult(operationResult, calPayRollTaskId);
            // Failures are ids minus returned success ids; for example, 5000 ids with 4990 success
            // ids give 10 failures.
            successCount = operationResult.getSuccessPkIds().size();
            failCount = ids.length - successCount;
        } catch (Exception e) {
            // When the call throws, the whole batch counts as failed and the exception message is
            // added to the error set stored under the trace id, task id and "opfail" key, the same
            // key handelOperationResult uses. Each task's batches run one after another on one
            // thread, so this read, change and write for a task's key is not interleaved by that
            // task's other batches.
            ISWCAppCache appCache = SWCAppCache.get("SWC_PAYROLL_TASK");
            HashSet<String> errorInfos =
                    (HashSet<String>) appCache.get(this.calPayRollTaskContext.getTraceId() + '_' + calPayRollTaskId + "opfail", HashSet.class);
            if (errorInfos == null) {
                errorInfos = new HashSet<>(16);
            }
            errorInfos.add(e.getMessage());
            appCache.put(this.calPayRollTaskContext.getTraceId() + '_' + calPayRollTaskId + "opfail", errorInfos);
            failCount = ids.length;
            logger.error("calPayRollTask operation error {}", e.getMessage());
        }
        this.processHandler.update(successCount, failCount, this.calPayRollTaskContext.getTraceId(), calPayRollTaskId);
    }

    /**
     * 处理操作的结果
     *
     * @param operationResult
     * @param calPayRollTaskId
     */
    public void handelOperationResult(OperationResult operationResult, Long calPayRollTaskId) {
        // Merges this batch's error and validation messages into the task's cached error set, and
        // the set drops repeated messages.
        List<IOperateInfo> allErrorOrValidateInfo = operationResult.getAllErrorOrValidateInfo();
        ISWCAppCache appCache = SWCAppCache.get("SWC_PAYROLL_TASK");
        HashSet<String> errorInfos =
                (HashSet<String>) appCache.get(this.calPayRollTaskContext.getTraceId() + '_' + calPayRollTaskId + "opfail", HashSet.class);
        if (errorInfos == null) {
            errorInfos = new HashSet<>(allErrorOrValidateInfo.size());
        }
        for (IOperateInfo iOperateInfo : allErrorOrValidateInfo) {
            String errorMessage = iOperateInfo.getMessage();
            // A message holding the full-width colon keeps only the text after it, so "人员A：缺少档案"
            // is stored as "缺少档案".
            if (errorMessage.contains("：")) {
                errorInfos.add(errorMessage.substring(errorMessage.indexOf(65306) + 1));
            } else {
                if (errorMessage.contains(": ")) {
                    // For ": ", the cut is one character past the colon, so "E01: missing" is
                    // stored as " missing", keeping the space.
                    errorInfos.add(errorMessage.substring(errorMessage.indexOf(": ") + 1));
                } else {
                    errorInfos.add(errorMessage);
                }
            }
        }
        appCache.put(this.calPayRollTaskContext.getTraceId() + '_' + calPayRollTaskId + "opfail", errorInfos);
    }

    /**
     * 查询核算任务下的核算人员，附加数据权限过滤
     *
     * @param selectProperties 指定要查询的属性
     * @return
     */
    protected DynamicObject[] queryCalPersons(String selectProperties, CalPayRollTask calPayRollTask) {
        if (this.calPayRollTaskContext == null) {
            this.calPayRollTaskContext = this.getCalPayRollTaskContext();
        }
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calperson");
        // Selects the task's persons whose calmainid is 0.
        QFilter calPersonFilter = new QFilter("caltask", "=", calPayRollTask.getCalPayRollTaskId());
        calPersonFilter.and(new QFilter("calmainid", "=", 0));
        List<QFilter> authorizedDataRuleQFilters = getAuthorizedDataRuleQFilter();
        // Each authorized data-rule filter is ANDed on, and a null list yields no rows, so workers
        // then report zero and release the lock.
        if (authorizedDataRuleQFilters != null) {
            for (QFilter qFilter : authorizedDataRuleQFilters) {
                calPersonFilter.and(qFilter);
                logger.info("queryCalPersons authorizedDataRuleQFilter:" + qFilter);
            }
        } else {
            // 权限过滤为空时，添加恒假过滤条件
            calPersonFilter.and(new QFilter("1", "!=", 1));
        }
        // An empty property list falls back to "id", which is all getCalPersonIds reads.
        if (SWCStringUtils.isEmpty(selectProperties)) {
            selectProperties = "id";
        }
        long startTime = System.currentTimeMillis();
        logger.info("queryCalPersons qFilter:" + calPersonFilter);
        DynamicObject[] query = helper.queryOriginalArray(selectProperties, new QFilter[]{calPersonFilter});
        logger.info("queryCalPersons cost：{}", System.currentTimeMillis() - startTime);
        return query;
    }

    /**
     * 查询核算人员，添加分摊明细的工资档案鉴权
     * @param selectProperties
     * @param calPayRollTask
     * @return
     */
    protected DynamicObject[] queryCalPersonsToCost(String selectProperties, CalPayRollTask calPayRollTask) {
        // Unlike queryCalPersons, this filters only by task plus the allot-detail salary-file
        // rule, with no calmainid filter, and it uses query rather than queryOriginalArray.
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calperson");
        QFilter calPersonFilter = new QFilter("caltask", "=", calPayRollTask.getCalPayRollTaskId());
        try {
            // Any failure while building the permission filter is rethrown as a KDBizException
            // carrying the full stack trace text.
            addAllotDetailSalaryFileFilter(calPersonFilter);
        } catch (Exception e) {
            logger.error("invoke hrcs IHRCSDataPermissionService error",e.getMessage());
            throw new KDBizException(ExceptionUtils.getFullStackTrace(e));
        }

        if (SWCStringUtils.isEmpty(selectProperties)) {
            selectProperties = "id";
        }
        long startTime = System.currentTimeMillis();
        DynamicObject[] query = helper.query(selectProperties, new QFilter[]{calPersonFilter});
        logger.info("queryCalPersons cost：{}", System.currentTimeMillis() - startTime);
        return query;
    }

    /**
     * 获取分摊功能数据权限规则中工资档案
     * @param calPersonFilter
     */
    protected void addAllotDetailSalaryFileFilter(QFilter calPersonFilter) {
        // Adds no condition when the rule lookup returns null.
        long currUserId = RequestContext.get().getCurrUserId();
        //分摊明细功能数据权限方案
        String appId = "1ANC8T4UC434";
        //分摊明细  实体标识
        String entityNumber = "pcs_allotdetail";
        //分摊明细  数据规则的字段
        String propertyName = "salaryfile";
        //字段的实体编号
        String fieldEntityNumber = "47150e89000000ac";
        QFilter salaryFileFilter =  SWCPermissionServiceHelper.getDataRuleForBdProp(currUserId,appId,entityNumber,propertyName,fieldEntityNumber);
        if(salaryFileFilter != null){
            logger.info("AbstractCalPayRollTaskList.addAllotDetailSalaryFileFilter salaryFileFilter：{}",salaryFileFilter.toString());
            SWCDataServiceHelper fileHelper = new SWCDataServiceHelper("hsas_salaryfile");
            // Salary files must match the rule, pass the current-history filter and have status
            // "C"; the query returns up to 500000 ids.
            QFilter hisCurrFilter=BaseDataHisHelper.getHisCurrFilter();
            hisCurrFilter.and("status","=","C");
            DynamicObject[] fileDyArr = fileHelper.query("id", new QFilter[] { salaryFileFilter,hisCurrFilter }, null,500000);
            // With no matching file, "1 = 2" makes the person query return nothing; otherwise
            // persons are limited to the matched salary file ids.
            if(ArrayUtils.isEmpty(fileDyArr)){
                calPersonFilter.and(QFilter.of("1 = 2"));
            }else{
                List<Long> fileIds = Arrays.stream(fileDyArr).map(fileDy -> fileDy.getLong("id")).collect(Collectors.toList());
                calPersonFilter.and("salaryfile","in",fileIds);
            }
            logger.info("AbstractCalPayRollTaskList.addAllotDetailSalaryFileFilter calPersonFilter：{}",calPersonFilter.toString());
        }
    }

    /**
     * 查询数据并提取ID封装到内存
     *
     * @param selectProperties
     * @param calPayRollTask
     * @return
     */
    protected DynamicObject[] queryCalPersonsAndSetCalPersonIds(String selectProperties, CalPayRollTask calPayRollTask) {
        // Queries with the data-rule filter and stores the resulting ids on the task, so
        // doInvokeOperation passes them on and the worker does not query again.
        DynamicObject[] calPersonArr = queryCalPersons(selectProperties, calPayRollTask);
        setCalPersonIds(calPersonArr, calPayRollTask);

        return calPersonArr;
    }

    /**
     * 按分摊明细工资档案鉴权查询数据并提取ID封装到内存
     *
     * @param selectProperties
     * @param calPayRollTask
     * @return
     */
    protected DynamicObject[] queryCalPersonsAndSetCalPersonIdsToCost(String selectProperties, CalPayRollTask calPayRollTask) {
        // The same as above but with the allot-detail salary-file filter, so the worker runs on
        // exactly the persons found here.
        DynamicObject[] calPersonArr = queryCalPersonsToCost(selectProperties, calPayRollTask);
        setCalPersonIds(calPersonArr, calPayRollTask);

        return calPersonArr;
    }

    private void setCalPersonIds(DynamicObject[] calPersonArr, CalPayRollTask calPayRollTask) {
        // A null array stores an empty list and a count of 0, and the list stays non-null, so the
        // worker then takes the zero-person path.
        List<Long> calPersonIds = new ArrayList<>(10);
        if (calPersonArr != null) {
            for (DynamicObject calPersonDy : calPersonArr) {
                calPersonIds.add(calPersonDy.getLong("id"));
            }
        }

        calPayRollTask.setCalPersons(calPersonIds);
        calPayRollTask.setCountCalPersons(calPersonIds.size());
    }


    protected List<Long> getCalTaskIds() {
        List<Long> calTaskIdList = new ArrayList<>(10);
        // Reads the valid tasks from getCalPayRollTaskContext() and not from the field, in list
        // order.
        CalPayRollTaskContext calPayRollTaskContext = this.getCalPayRollTaskContext();
        for (CalPayRollTask validData : calPayRollTaskContext.getValidDatas()) {
            calTaskIdList.add(validData.getCalPayRollTaskId());
        }
        return calTaskIdList;
    }

    protected List<Long> getCalPersonIds(CalPayRollTask calPayRollTask) {
        // Workers use this when a task has no preloaded persons; unlike setCalPersonIds, it leaves
        // the task's own list and count unchanged.
        DynamicObject[] query = queryCalPersons("id", calPayRollTask);
        List<Long> calPersonIds = new ArrayList<>(10);
        if (query != null) {
            for (DynamicObject calPersonDy : query) {
                calPersonIds.add(calPersonDy.getLong("id"));
            }
        }
        return calPersonIds;
    }
}
