/*
 * Runs list operations on payroll-calculation persons in one of two ways. Operations in the async
 * batch set, when row selection is not required, skip the platform operation: permitted person ids
 * are cached, a background task is created, and a modal progress page opens; when it closes, the
 * list refreshes and a result form shows the counts and failures. All other matching operations
 * check the payroll task, the selection and the data-rule permissions, then build a
 * CalPayRollTaskContext and call the subclass hooks before the platform operation continues. The
 * context is stored as JSON in the page cache so that a confirmation dialog's callback pass can
 * restore it. Page-cache markers tell pageRelease whether the distributed lock still has to be
 * released.
 */
package kd.swc.hsas.formplugin.web.guide;

import java.nio.ByteBuffer;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.DataEntitySerializer;
import kd.bos.dataentity.serialization.DataEntitySerializerOption;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.param.CustomParam;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.hr.hbp.business.bgtask.HRBackgroundTaskHelper;
import kd.hr.hbp.business.bgtask.TaskResult;
import kd.swc.hsas.business.cal.helper.CalPayRollTaskCalHelper;
import kd.swc.hsas.business.cal.helper.CalPersonListHelper;
import kd.swc.hsas.business.cal.vo.CalPayRollTaskContext;
import kd.swc.hsas.business.calpayrolltask.CalPayrollTaskHelper;
import kd.swc.hsas.business.progress.CalPersonOPFailDetail;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.enums.CalPayrollTaskStateEnum;
import kd.swc.hsbp.common.enums.CalPersonOperationEnum;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.vo.CalPayRollTask;

import org.apache.commons.collections.MapUtils;

/**
 * 人员操作模版
 **/
public abstract class AbstractCalPersonList extends AbstractCalPersonOperation {

    private static final Log logger = LogFactory.getLog(AbstractCalPersonList.class);

    //是否进入列表.前必须选中数据
    private static final String SYS_PARAM_SELECT_REQUIRED = "SWC_HSAS_CALPERSON_OP_SELECT_REQUIRED";

    //计算核算人员操作走异步批处理的自定义操作集合
    private static final String SYS_PARAM_OP_ASYNC_EXTRA = "SWC_HSAS_CALPERSON_OP_ASYNC_EXTRA";
    //计算核算人员操作走异步批处理的移除操作集合
    private static final String SYS_PARAM_OP_ASYNC_EXCLUDE = "SWC_HSAS_CALPERSON_OP_ASYNC_EXCLUDE";

    //默认的后台任务执行操作集合
    private  static final Set<String> DEFAULT_OP_ASYNC_BATCH_KEYS = new HashSet<>(Arrays.asList(
            CalPersonOperationEnum.OP_AUDIT.getOperationKey(),
            CalPersonOperationEnum.OP_UNAUDIT.getOperationKey(),
            CalPersonOperationEnum.OP_APPROVE.getOperationKey(),
            CalPersonOperationEnum.OP_DISAPPROVE.getOperationKey(),
            CalPersonOperationEnum.OP_DELDETAIL.getOperationKey()));

    /**
     * Action id given to the progress form's CloseCallBack; closedCallBack matches on it to
     * refresh the list and open the result form.
     */
    private static final String OP_PROGRESS_CALLBACK = "opProgressBack";
    /**
     * Callback id of the optional confirmation dialog shown before an async batch; confirmCallBack
     * handles it and passes every other id to the parent.
     */
    private static final String ASYNC_BATCH_CONFIRM_CALLBACK = "asyncBatchConfirm";
    /**
     * Page-cache key holding the selected person ids as a JSON list, written in beforeDoOperation
     * and consumed by confirmCallBack. If the key is absent, the callback operates on all
     * permitted persons of the task.
     */
    private static final String ASYNC_BATCH_CALPERSON_IDS = "asyncBatchCalPersonIds";
    /**
     * Page-cache key holding the operation key. confirmCallBack uses it because the
     * calPersonOperationEnum field may have changed by the time the dialog closes.
     */
    private static final String ASYNC_BATCH_OP_ENUM_KEY = "asyncBatchOpEnumKey";

    /**
     * When the select-required parameter is off, this returns false whatever the parent says, so
     * beforeDoOperation skips the existence and data-rule checks on selected rows.
     */
    @Override
    protected boolean isSelectData() {
        if (!isSelectRequired()) {
            return false;
        }
        return super.isSelectData();
    }

    /**
     * Hook read by afterDoOperation after the subclass post-processing. Returning false stops the
     * list refresh for that operation; the default is to refresh.
     */
    protected boolean afterOperationUpdateView(CalPersonOperationEnum calPersonOperationEnum) {
        return true;
    }

    /**
     * 在调用 getView().invokeOperation("refresh") 前会执行
     *
     * 有提示信息, 通过 getView().showSuccessNotification 直接弹出
     * @param eventArgs
     */
    protected void afterDoOperation(AfterDoOperationEventArgs eventArgs, CalPayRollTaskContext calPayRollTaskContext) {
    }

    /**
     * Releases the context's lock when the page closes while an async-set operation has a context
     * but neither marker is in the cache. beforeDoOperation clears both markers before building a
     * new context, and afterDoOperation writes "operationCompleted". A page abandoned after
     * validation but before completion therefore still frees its lock.
     */
    @Override
    public void pageRelease(EventObject e) {

        // The context is null when nothing has been validated on this page, and then nothing is
        // released.
        CalPayRollTaskContext calPayRollTaskContext = getCalPayRollTaskContext();
        if (calPayRollTaskContext != null && isOpInAsyncBatchSet(calPayRollTaskContext.getCalPersonOperationEnum())
                && getPageCache().get("invokeOperation") == null && getPageCache().get("operationCompleted") == null) {

            releaseDistributedLock(calPayRollTaskContext);
        }
    }

    /**
     * Order matters here. The operation is classified first and the batch-completion pass is
     * filtered out. Then the async route is chosen or the context is built, the subclass hook
     * runs, and only after that are the operate options set and execute() called.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {

        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        calPersonOperationEnum = CalPersonOperationEnum.getCalOperationEnum(operateKey);
        // Keys with no calculation-person enum belong to other forms and pass through untouched.
        // The field is still overwritten, even with null.
        if (calPersonOperationEnum == null) {
            // 不处理非当前表单的操作
            return;
        }
        if (!operationKey().contains(calPersonOperationEnum)) {
            // 不拦截的操作
            return;
        }

        // 检查是否批量操作执行完成
        OperateOption operateOption = batchOpCompleted(formOperate);
        // A null option means the platform marked this as the completion pass of a batch operation
        // ("batchop_completed"). All checks are skipped and the operation proceeds unchanged.
        if (operateOption == null) {
            return;
        }

        // 判断操作是否在异步批处理集合中
        if (!isSelectRequired() && isOpInAsyncBatchSet(calPersonOperationEnum)) {

            ListSelectedRowCollection listSelectedData = ((ListView) getView()).getSelectedRows();

            // No selection means the whole task. The data-rule query with null ids checks that the
            // user may act on at least one person of this task; if none qualify, the operation is
            // cancelled here.
            if (listSelectedData == null || listSelectedData.isEmpty()) {

                String permissionItemId = calPersonOperationEnum.getPermission();
                Set<Long> fitDataRuleIds = CalPersonListHelper.getCalPersonFitDataRuleIdsByCalTask(RequestContext.get().getCurrUserId(), getCheckRightAppId("/UHMBBGZQ65X"),
                        permissionItemId, null, getCalTaskId(), getQueryFilters(getCalTaskId(), null, permissionItemId));

                if (fitDataRuleIds == null || fitDataRuleIds.isEmpty()) {
                    getView().showTipNotification(ResManager.loadKDString("未找到符合条件的数据。", "AbstractCalPersonList_4", "swc-hsas-formplugin", new Object[0]));
                    args.setCancel(true);
                    return;
                }

                getView().showTipNotification(ResManager.loadKDString("未勾选数据时默认操作全部数据。", "CalPersonOperateList_18", "swc-hsas-formplugin", new Object[0]));
            }

            // 获取批量异步处理前的确认消息
            String confirmMsg = getAsyncBatchConfirmMsg(calPersonOperationEnum, listSelectedData);
            // confirmCallBack receives only the dialog result, so the ids and the operation key it
            // needs are stored in the page cache before the dialog opens.
            if (confirmMsg != null && !confirmMsg.isEmpty()) {
                // 保存选中的人员ID到PageCache
                if (listSelectedData != null && !listSelectedData.isEmpty()) {
                    // Selected primary keys are stored as a JSON list. An empty selection removes
                    // any stale list, so the callback treats the case as all data of the task.
                    List<Long> calPersonIds = listSelectedData.stream()
                            .map(row -> (Long) row.getPrimaryKeyValue())
                            .collect(Collectors.toList());
                    getView().getPageCache().put(ASYNC_BATCH_CALPERSON_IDS, 
                            SerializationUtils.toJsonString(calPersonIds));
                } else {
                    getView().getPageCache().remove(ASYNC_BATCH_CALPERSON_IDS);
                }
                // 保存操作枚举到PageCache，用于后续任务启动
                getView().getPageCache().put(ASYNC_BATCH_OP_ENUM_KEY, calPersonOperationEnum.getOperationKey());
                // 显示确认弹窗
                getView().showConfirm(confirmMsg, MessageBoxOptions.OKCancel, new ConfirmCallBackListener(ASYNC_BATCH_CONFIRM_CALLBACK));
                // 阻止原生批量操作
                args.setCancel(true);
                return;
            }

            // 走异步批处理，然后取消原生操作
            startCalPersonOPAsyncWithSelectedRows(listSelectedData, operateOption);
            // The native operation is cancelled whether the background task started or the
            // permission filter found nothing, so the platform never runs an async-set operation
            // itself.
            args.setCancel(true);
            return;
        }

        // If a context already exists on this plugin instance, all validation below is skipped and
        // that context is reused as it is.
        if (calPayRollTaskContext == null) {

            if (operateOption.tryGetVariableValue("CallBackInvoke", new RefObject<String>())) {
                // 弹窗确认回调时从PageCache恢复context
                logger.info("[AbstractCalPersonList] CALLBACK_INVOKE=true, load context from pageCache");
                String calPayRollTaskContextStr = getView().getPageCache().get("calPayRollTaskContext");
                // The restored context was saved at the Confirm step below after its first valid
                // task was switched to OK. The callback pass therefore goes straight on to
                // execute() instead of asking again.
                calPayRollTaskContext = SerializationUtils.fromJsonString(calPayRollTaskContextStr, CalPayRollTaskContext.class);
            } else {
                // 核算任务信息
                DynamicObject calTaskData = CalPayrollTaskHelper.queryTaskInfoById(getCalTaskId());

                // The task id comes from the form's custom parameter. A null result means the task
                // no longer exists, so the user is told to reopen the list.
                if (calTaskData == null) {
                    getView().showErrorNotification(ResManager.loadKDString("当前核算任务已删除，请重新进入核算名单。", "AbstractCalPersonList_2", "swc-hsas-formplugin", new Object[0]));
                    args.setCancel(true);
                    return;
                }

                // 判断任务状态，若为已废弃则不允许操作
                if (CalPayrollTaskStateEnum.DISUSED.getCode().equals(calTaskData.getString("taskstatus"))) {
                    String disusedTaskStatusCauseOfFailure = ResManager.loadKDString("当前核算任务已废弃，无法进行%s操作。", "AbstractCalPayRollTaskList_15", "swc-hsas-formplugin", calPersonOperationEnum.getOperationName());
                    getView().showErrorNotification(disusedTaskStatusCauseOfFailure);
                    args.setCancel(true);
                    return;
                }

                ListSelectedRowCollection listSelectedData = ((ListView) getView()).getSelectedRows();
                // isSelectData is true only when the system parameter requires a selection, so an
                // empty selection is rejected only in that mode.
                if (isSelectData() && listSelectedData.size() <= 0) {
                    getView().showTipNotification(
                            ResManager.loadKDString("请选择要执行的数据。", "AbstractCalPayRollTaskList_8", "swc-hsas-formplugin", new Object[0]));
                    args.setCancel(true);
                    return;
                }

                // Starts from the raw selected keys. When neither isSelectData nor isCanSelectData
                // holds, these keys go to grouping unfiltered.
                Set<Long> fitDataRuleIds = listSelectedData.stream().map(obj -> (Long) obj.getPrimaryKeyValue()).collect(Collectors.toSet());
                if (isSelectData()) {
                    //判断当前选择的数据是否存在
                    fitDataRuleIds = CalPersonListHelper.checkDataIsExist(fitDataRuleIds);
                    // checkDataIsExist keeps only ids that still exist. If all were deleted, the
                    // operation stops and asks the user to reopen the list.
                    if (fitDataRuleIds.isEmpty()) {
                        getView().showTipNotification(
                                ResManager.loadKDString("所选数据已删除，请重新进入核算名单。", "AbstractCalPersonList_3", "swc-hsas-formplugin", new Object[0]));
                        args.setCancel(true);
                        return;
                    }
                    //验证数据规则权限
                    fitDataRuleIds = CalPersonListHelper.getFitDataRuleIds(RequestContext.get().getCurrUserId(),
                            getCheckRightAppId("/UHMBBGZQ65X"), "hsas_calperson", formOperate.getPermissionItemId(), fitDataRuleIds);
                    // Keeps only ids the user's data rules allow for this operation's permission
                    // item. If none remain, an error names the operation.
                    if (fitDataRuleIds.size() < 1) {
                        getView().showErrorNotification(
                                MessageFormat.format(ResManager.loadKDString("您没有“核算名单”“{0}”的数据规则权限，请联系管理员。", "AbstractCalPersonList_0", "swc-hsas-formplugin", new Object[0]),
                                        formOperate.getOperateName().getLocaleValue()));
                        args.setCancel(true);
                        return;
                    }
                    // Partial permission example: with 10 rows selected and 7 permitted, the 3
                    // others are removed from the selection collection in place, and a tip says
                    // they were excluded.
                    if (listSelectedData.size() > fitDataRuleIds.size()) {
                        Iterator<ListSelectedRow> iterator = listSelectedData.iterator();
                        while (iterator.hasNext()) {
                            if (!fitDataRuleIds.contains((Long) iterator.next().getPrimaryKeyValue())) {
                                iterator.remove();
                            }
                        }
                        getView().showTipNotification(
                                MessageFormat.format(ResManager.loadKDString("您仅有“核算名单”“{0}”的部分数据权限，已自动排除无权限数据。", "AbstractCalPersonList_1", "swc-hsas-formplugin", new Object[0]),
                                        formOperate.getOperateName().getLocaleValue()));
                    }
                } else if (isCanSelectData()) {
                    logger.info("[AbstractCalPersonList] isCanSelectData=true, listSelectedData.size={}, calTaskId={}, permItemId={}",
                            listSelectedData.size(), getCalTaskId(), formOperate.getPermissionItemId());
                    // In optional-selection mode, the ids come from the task-wide data-rule query
                    // restricted to the selected keys (or the whole task if none are selected).
                    // The result replaces the raw keys.
                    fitDataRuleIds = CalPersonListHelper.getCalPersonFitDataRuleIdsByCalTask(RequestContext.get().getCurrUserId(), getCheckRightAppId("/UHMBBGZQ65X"),
                            formOperate.getPermissionItemId(), listSelectedData.getPrimaryKeyValues(), getCalTaskId(),
                            getQueryFilters(getCalTaskId(), null, formOperate.getPermissionItemId()));
                    logger.info("[AbstractCalPersonList] fitDataRuleIds.size={}", fitDataRuleIds.size());
                }
                // Groups the surviving ids by payroll task. initCalPayRollTaskContext splits the
                // resulting entries into the valid and invalid lists read below.
                Map<Long, CalPayRollTask> selectCalPayRollTaskMap = CalPayRollTaskCalHelper.groupCalPayRollTask(getCalTaskId(), fitDataRuleIds);
                // 清除之前的操作标记
                getPageCache().remove("invokeOperation");
                getPageCache().remove("operationCompleted");
                // 初始化校验类上下文集合
                initCalPayRollTaskContext(selectCalPayRollTaskMap);
                // No valid entry remains, so cancelOperation shows why.
                if (calPayRollTaskContext.getValidDatas().size() <= 0) {
                    cancelOperation(args);
                    return;
                }
            }
        }
        // Only the first valid task is passed to the subclass hook and decides the CancelEnum
        // handling below.
        CalPayRollTask calPayRollTask = calPayRollTaskContext.getValidDatas().get(0);
        // 前拦截的业务处理
        beforeDoOperation(args, calPayRollTask);

        // Confirm means the subclass raised a dialog. The flag is switched to OK before the
        // context is serialised, so the restored copy on the callback pass is not stopped again.
        if (CalPayRollTask.CancelEnum.Confirm == calPayRollTask.getCancelEnum()) {
            calPayRollTask.setCancelEnum(CalPayRollTask.CancelEnum.OK);
            getView().getPageCache().put("calPayRollTaskContext", SerializationUtils.toJsonString(calPayRollTaskContext));
            // 有弹框,待确认
            args.setCancel(true);
            return;
        } else if (CalPayRollTask.CancelEnum.Cancel == calPayRollTask.getCancelEnum()) {
            //有弹框被取消了
            args.setCancel(true);
            // 操作已取消，afterDoOperation 不会触发，此处释放锁
            releaseDistributedLock(calPayRollTaskContext);
            // Without an afterDoOperation call, nothing else frees the lock here, because
            // afterDoOperation only runs for operations that execute.
            return;
        }

        //传递前台语言key
        operateOption.setVariableValue("langCode", Lang.get().getLangTag());
        //无主键批量的处理条数
        operateOption.setVariableValue("batchop_batchsize", String.valueOf(5000));
        // 前拦截中已取消操作时不再执行
        if (!args.cancel) {
            // 校验通过后，直接继续执行业务中的具体拦截方法
            execute();
            // 再执行完拦截的业务后，回写一次子类操作后的校验类任务集合
            getView().getPageCache().put("calPayRollTaskContext", SerializationUtils.toJsonString(calPayRollTaskContext));
        }
    }

    /**
     * Runs only for this form's operations. It releases the mutex, marks completion for
     * pageRelease, and then runs the subclass hook before the optional refresh.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);

        String operateKey = afterDoOperationEventArgs.getOperateKey();
        calPersonOperationEnum = CalPersonOperationEnum.getCalOperationEnum(operateKey);
        if (calPersonOperationEnum == null) {
            // 不处理非当前表单的操作
            return;
        }
        if (operationKey().contains(calPersonOperationEnum)) {
            // The no-argument release is used here, unlike the context-based release in
            // pageRelease and on the Cancel path.
            if (operationMutex()) {
                // 操作总互斥，进行解锁
                logger.info("afterDoOperation：releaseDistributedLock");
                releaseDistributedLock();
            }
            // Once this marker is set, pageRelease does not try to release the lock again when the
            // page closes.
            getPageCache().put("operationCompleted", "true");
            // 操作后的业务处理
            afterDoOperation(afterDoOperationEventArgs, getCalPayRollTaskContext());
            if (operationKey().contains(calPersonOperationEnum) && afterOperationUpdateView(calPersonOperationEnum)) {
                getView().invokeOperation("refresh");
            }
        }
    }

    /**
     * Shows only the first invalid entry's validator message, so the context must hold at least
     * one invalid entry when this is called.
     */
    @Override
    protected void cancelOperation(BeforeDoOperationEventArgs args) {
        // 当前服务已经无效，不再校验
        List<CalPayRollTask> invalidDatas = calPayRollTaskContext.getInvalidDatas();
        getView().showTipNotification(invalidDatas.get(0).getCalPayRollTaskValidatorErrorMsg());
        args.setCancel(true);
    }

    /**
     *  检查是否批量操作执行完成，批量操作执行完成后忽略操作校验
     * @param formOperate
     * @return
     */
    private OperateOption batchOpCompleted(FormOperate formOperate) {

        // The presence of "batchop_completed" is all that is tested; its value is never read.
        OperateOption operateOption = formOperate.getOption();
        if (operateOption.tryGetVariableValue("batchop_completed", new RefObject<String>())) {
            logger.info("operate batch execute completed");
            return null;
        }
        return operateOption;
    }

    /**
     * 获取核算任务id
     *
     * @return
     */
    public Long getCalTaskId() {
        // Cast straight to Long from the "payrolltaskdataid" custom parameter, so the parameter
        // must have been set as a Long when the form was opened.
        return (Long) getView().getFormShowParameter().getCustomParam("payrolltaskdataid");
    }

    protected DynamicObject getCalTaskInfo(String selectProperties) {
        // Calls longValue(), so this needs the task id parameter to be present.
        return getCalTaskInfo(getCalTaskId().longValue(), selectProperties);
    }

    /**
     * 是否进入列表.前必须选中数据
     *
     * @return
     */
    protected boolean isSelectRequired() {

        // The parameter is looked up on every call through the parameter cache; nothing is kept on
        // the plugin.
        CustomParam customParam = new CustomParam();
        customParam.getSearchKeySet().add(SYS_PARAM_SELECT_REQUIRED);

        Map<String, String> systemParam = SystemParamServiceHelper.loadCustomParameterFromCache(customParam);
        // The parameter defaults to "false". Only "true" in any letter case turns the requirement
        // on; values such as "1" or "yes" leave it off.
        return "true".equalsIgnoreCase(MapUtils.getString(systemParam, SYS_PARAM_SELECT_REQUIRED, "false"));
    }

    /**
     * 判断操作是否在异步批处理集合中
     * 
     * @param opEnum 计算核算人员操作枚举
     * @return true-在异步批处理集合中，false-不在
     */
    protected boolean isOpInAsyncBatchSet(CalPersonOperationEnum opEnum) {
        // A null enum is never batched, which keeps pageRelease safe when the context carries no
        // operation.
        if (opEnum == null) {
            return false;
        }
        // The set is rebuilt from the parameters on every call, so parameter changes apply without
        // a restart of this plugin.
        Set<String> opAsyncBatchSet = getOpAsyncBatchSet();
        return opAsyncBatchSet.contains(opEnum.getOperationKey());
    }

    /**
     * 获取计算核算人员操作走异步批处理的操作Key集合
     * 
     * <p>包含以下默认操作：</p>
     * <ul>
     *   <li>OP_AUDIT</li>
     *   <li>OP_UNAUDIT</li>
     *   <li>OP_APPROVE</li>
     *   <li>OP_DISAPPROVE</li>
     *   <li>OP_DELDETAIL</li>
     * </ul>
     * 
     * <p>可通过系统参数调整：</p>
     * <ul>
     *   <li>SWC_HSAS_CALPERSON_OP_ASYNC_EXTRA: 额外添加的操作Key，逗号分隔</li>
     *   <li>SWC_HSAS_CALPERSON_OP_ASYNC_EXCLUDE: 从集合中移除的操作Key，逗号分隔</li>
     * </ul>
     * 
     * @return 异步批处理操作Key集合
     */
    protected Set<String> getOpAsyncBatchSet() {
        CustomParam customParam = new CustomParam();
        customParam.getSearchKeySet().add(SYS_PARAM_OP_ASYNC_EXTRA);
        customParam.getSearchKeySet().add(SYS_PARAM_OP_ASYNC_EXCLUDE);
        Map<String, String> systemParam = SystemParamServiceHelper.loadCustomParameterFromCache(customParam);
        
        // The defaults are copied, so the extra and exclude lists never alter the shared static
        // set.
        Set<String> result = new HashSet<>(DEFAULT_OP_ASYNC_BATCH_KEYS);
        String extraParam = MapUtils.getString(systemParam, SYS_PARAM_OP_ASYNC_EXTRA, "");
        // Extra keys are comma separated and trimmed, and blank items are ignored. For example,
        // "a, ,b" adds a and b.
        if (extraParam != null && !extraParam.trim().isEmpty()) {
            for (String key : extraParam.split(",")) {
                String trimmed = key.trim();
                if (!trimmed.isEmpty()) {
                    result.add(trimmed);
                }
            }
        }
        String excludeParam = MapUtils.getString(systemParam, SYS_PARAM_OP_ASYNC_EXCLUDE, "");
        // Excludes are applied after extras, so a key listed in both ends up excluded. A default
        // key can be removed the same way.
        if (excludeParam != null && !excludeParam.trim().isEmpty()) {
            for (String key : excludeParam.split(",")) {
                String trimmed = key.trim();
                if (!trimmed.isEmpty()) {
                    result.remove(trimmed);
                }
            }
        }
        return result;
    }

    /**
     * 启动计算核算人员操作异步任务
     * @param calPersonIds 核算人员ID列表
     * @param calTaskId 核算任务ID
     * @param opEnum 操作枚举
     * @param formOperateOption 表单操作参数
     */
    protected void startCalPersonOPAsync(List<Long> calPersonIds, Long calTaskId,
            CalPersonOperationEnum opEnum, OperateOption formOperateOption) {
        // Builds the background task's parameters. Only a cache key is sent for the ids, and the
        // request context travels with the task.
        Map<String, Object> params = new HashMap<>(16);
        params.put("calTaskId", calTaskId);
        params.put("opEnum", opEnum.getOperationKey());
        params.put("requestContext", RequestContext.get());
        
        // 将人员ID列表放入缓存，参数中只传缓存key
        if (calPersonIds != null && !calPersonIds.isEmpty()) {
            // No key is added for a null or empty list, so the task receives no person-id key in
            // that case.
            String cacheKey = putCalPersonIdsToCache(calPersonIds);
            params.put("calPersonIdsCacheKey", cacheKey);
        }
        
        // operationParam is added only when it is non-empty. buildOperationParam always puts
        // langCode, so in practice it is always added.
        Map<String, String> operationParam = buildOperationParam(calTaskId, opEnum, formOperateOption);
        if (operationParam != null && !operationParam.isEmpty()) {
            params.put("operationParam", operationParam);
        }
        //获取核算操作名称
        params.put("opName", opEnum.getOperationName());

        String taskType = "hsas_calpersonop_async";
        String calTaskName = "";
        DynamicObject calTaskData = CalPayrollTaskHelper.queryTaskInfoById(calTaskId);
        if (calTaskData != null) {
            calTaskName = calTaskData.getString("name");
        }
        // Example: a task named "T" with an operation "Audit" started on 03-05 at 14:30 gives "T
        // Audit 03-05 14:30". If the task is not found, the name starts with a space.
        String name = calTaskName + " " + opEnum.getOperationName() + " " + SWCDateTimeUtils.format(TimeServiceHelper.now(), "MM-dd HH:mm", null);
        // The task is tied to both the main page and this page.
        String taskId = HRBackgroundTaskHelper.getInstance().createBaskgroundTask(taskType, name, true,getView().getMainView().getPageId(),  getView().getPageId(), params);

        // taskId is put into the same map after the task is created, so the progress form receives
        // it through its custom parameters.
        params.put("taskId", taskId);

        //任务进度页面
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("hsas_calpersonopprogress");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setParentPageId(getView().getPageId());
        // The close callback is routed back to this plugin's closedCallBack under
        // OP_PROGRESS_CALLBACK.
        showParameter.setCloseCallBack(new CloseCallBack(this, OP_PROGRESS_CALLBACK));
        showParameter.setCustomParams(params);
        getView().showForm(showParameter);

        IFormView mainView = getView().getMainView();
        if (mainView != null) {
            // Records the progress page id against the task on the main view. This is skipped when
            // there is no main view.
            HRBackgroundTaskHelper.getInstance().setProgressPageId(mainView, taskId, showParameter.getPageId());
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);

        // Only the progress form's callback is handled here. Its return data must be a Map with
        // "success", "taskId", "opName" and "hasError".
        String callBackId = event.getActionId();
        if (OP_PROGRESS_CALLBACK.equals(callBackId)) {

            Object returnData = event.getReturnData();
            if (returnData instanceof Map) {
                Map<String, Object> data = (Map<String, Object>) returnData;
                Boolean success = (Boolean) data.get("success");
                String taskId = (String) data.get("taskId");
                String opName = (String) data.get("opName");
                Boolean hasError = (Boolean) data.get("hasError");

                // 成功 或有错误都刷新
                if (taskId != null && (Boolean.TRUE.equals(success) || Boolean.TRUE.equals(hasError))) {
                    getView().invokeOperation("refresh");
                    showCalPersonOPResultForm(opName, taskId);
                }
            }
        }
    }

    /**
     * 构建操作参数
     * @param calTaskId 核算任务ID
     * @param opEnum 操作枚举
     * @param formOperateOption 表单操作参数
     * @return 操作参数Map
     */
    private Map<String, String> buildOperationParam(Long calTaskId, CalPersonOperationEnum opEnum, OperateOption formOperateOption) {
        // Fills the parameters for the background operation in one of two ways. If a validated
        // context exists, the first valid task's parameters and openTaxCal are copied. Otherwise
        // openTaxCal is read from the task's rule ("0" when empty) and needCreate from the form
        // option ("0" when absent).
        Map<String, String> operationParam = new HashMap<>(8);
        
        // The context branch does not set needCreate unless the task's own operation parameters
        // contain it.
        if (calPayRollTaskContext != null && !calPayRollTaskContext.getValidDatas().isEmpty()) {
            CalPayRollTask task = calPayRollTaskContext.getValidDatas().get(0);
            Map<String, String> taskOperationParam = task.getOperationParam();
            if (taskOperationParam != null) {
                operationParam.putAll(taskOperationParam);
            }
            operationParam.put("openTaxCal", task.getOpenTaxCal());
        } else {
            // If the task is missing, openTaxCal is omitted but needCreate is still set.
            DynamicObject calTaskData = CalPayrollTaskHelper.queryTaskInfoById(calTaskId);
            if (calTaskData != null) {
                String openTaxCal = calTaskData.getString("calrulev.opentaxcal");
                operationParam.put("openTaxCal", openTaxCal != null && !openTaxCal.isEmpty() ? openTaxCal : "0");
            }
            String needCreateValue = "0";
            if (formOperateOption != null) {
                RefObject<String> refNeedCreate = new RefObject<>();
                // confirmCallBack passes a null option, so needCreate is "0" on that route
                // whenever no context exists.
                if (formOperateOption.tryGetVariableValue("needCreate", refNeedCreate)) {
                    needCreateValue = refNeedCreate.getValue();
                }
            }
            operationParam.put("needCreate", needCreateValue);
        }
        // langCode is always set last, so it overrides any langCode copied from the task's
        // parameters.
        operationParam.put("langCode", Lang.get().getLangTag());
        
        return operationParam;
    }

    /**
     * 根据后台任务自定义数据显示自定义操作结果弹框
     * 
     * @param opName 操作名称
     */
    private void showCalPersonOPResultForm(String opName, String taskId) {
        // Reads the counters the background task left in its custom data and turns them into the
        // standard operation-result form.
        HRBackgroundTaskHelper taskHelper = HRBackgroundTaskHelper.getInstance();
        TaskResult taskResult = taskHelper.getTaskResult(taskId);
        // Without a task result or custom data, the result form still opens but gets no title,
        // messages or fail list.
        Map<String, Object> customData = taskResult != null ? taskResult.getCustomData() : null;

        String opLabel = opName != null ? opName : "操作";

        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("bos_operationresult");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setShowTitle(false);

        if (customData != null) {
            // toInt turns missing or non-numeric counters into 0, so a partial payload still gives
            // a title.
            int total = toInt(customData.get("total"));
            int failCount = toInt(customData.get("fail"));
            int successCount = toInt(customData.get("success"));
            boolean hasError = Boolean.TRUE.equals(customData.get("hasError"));
            boolean isCancelled = Boolean.TRUE.equals(customData.get("cancelled"));

            String title;
            if (isCancelled) {
                // Cancelled example: total 100 with finish 60 gives 40 unprocessed, alongside the
                // success and fail counts.
                int unprocessed = total - toInt(customData.get("finish"));
                title = MessageFormat.format(
                        "{0}已取消，已处理 {1}/{2} 条。成功 {3} 条，失败 {4} 条，未处理 {5} 条。",
                        opLabel, toInt(customData.get("finish")), total, successCount, failCount, unprocessed);
            } else if (hasError) {
                // The task's error text, if any, is added to the title on a new line.
                String errorMsg = customData.get("errorMsg") != null ? customData.get("errorMsg").toString() : "";
                title = MessageFormat.format(
                        "{0}执行异常，已处理 {1}/{2} 条。成功 {3} 条，失败 {4} 条。",
                        opLabel, toInt(customData.get("finish")), total, successCount, failCount);
                if (!errorMsg.isEmpty()) {
                    title += "\n" + errorMsg;
                }
            } else {
                // The normal title reports the total, success and fail counts, but not "finish".
                title = MessageFormat.format(
                        "{0}完成，共 {1} 条。成功 {2} 条，失败 {3} 条。",
                        opLabel, total, successCount, failCount);
            }
            showParameter.setCustomParam("title", title);

            // 构建错误信息字符串（用于 errorMsg 参数）
            StringBuilder errorMsg = new StringBuilder();
            // Each fail detail becomes a line. A personId of -1 marks a batch-level error shown
            // without a name; other entries read "name（file number）：message".
            String failDetailJson = (String) customData.get("failDetailJson");
            if (failDetailJson != null && !failDetailJson.isEmpty()) {
                List<CalPersonOPFailDetail> failDetailList = 
                    SerializationUtils.fromJsonStringToList(failDetailJson, CalPersonOPFailDetail.class);
                for (CalPersonOPFailDetail detail : failDetailList) {
                    if (errorMsg.length() > 0) {
                        errorMsg.append("<br/>");
                    }
                    // personId == -1 表示批量级别错误
                    if (detail.getPersonId() == -1) {
                        errorMsg.append(detail.getErrorMsg());
                    } else {
                        errorMsg.append(detail.getPersonName())
                               .append("（").append(detail.getFileNumber()).append("）：")
                               .append(detail.getErrorMsg());
                    }
                }
            }
            
            // 有错误信息时 errorMsg 以"<>"开头
            String errorMsgStr = errorMsg.length() > 0 ? "<>" + errorMsg : "";
            // The error string has "<>" in front only when there is at least one entry, and its
            // lines are joined with "<br/>". With no failures it is an empty string.
            showParameter.setCustomParam("errorMsg", errorMsgStr);
            // The "more" option on the result form is enabled only when the fail count is
            // positive, whatever the details list contains.
            showParameter.setCustomParam("hasMore", failCount > 0);
            showParameter.setCustomParam("operateName", opLabel);
            
            // 构建错误信息列表
            List<String> failMessages = new ArrayList<>();
            // failDetailJson 已在上面声明，这里复用
            if (failDetailJson != null && !failDetailJson.isEmpty()) {
                // The same JSON is read again into a plain string list with the same formatting
                // rules, for the "failList" parameter.
                List<CalPersonOPFailDetail> failDetailList = 
                    SerializationUtils.fromJsonStringToList(failDetailJson, CalPersonOPFailDetail.class);
                for (CalPersonOPFailDetail detail : failDetailList) {
                    // personId == -1 表示批量级别错误
                    if (detail.getPersonId() == -1) {
                        failMessages.add(detail.getErrorMsg());
                    } else {
                        failMessages.add(detail.getPersonName() + "（" + detail.getFileNumber() 
                                + "）：" + detail.getErrorMsg());
                    }
                }
            }
            showParameter.setCustomParam("failList", failMessages);
            
            // 当有失败记录时，将失败信息设置到PageCache
            if (failCount > 0) {
                // The page-cache copy is written only when the fail count is positive. That count
                // comes from "fail", not from the length of the details list.
                setFailMessageToPageCache(failDetailJson, opLabel);
            }
        }

        getView().showForm(showParameter);
    }

    /**
     * 将失败信息设置到PageCache
     * @param failDetailJson 失败详情JSON
     * @param opLabel 操作名称
     */
    private void setFailMessageToPageCache(String failDetailJson, String opLabel) {
        // Writes the failures as a serialised OperationResult into the view's page cache under
        // "operationresult".
        IPageCache pageCache = (IPageCache) getView().getService(IPageCache.class);
        DataEntitySerializerOption option = new DataEntitySerializerOption();
        // Complex properties are included, so the error entries inside the result are serialised
        // and not dropped.
        option.setIncludeComplexProperty(Boolean.TRUE);
        
        OperationResult operationResult = new OperationResult();
        // Errors are added to the list returned by getAllErrorInfo, so the result is filled
        // through that live list.
        List<OperateErrorInfo> allErrorInfo = operationResult.getAllErrorInfo();
        
        if(failDetailJson != null && !failDetailJson.isEmpty()) {
            List<CalPersonOPFailDetail> failDetailList = 
                SerializationUtils.fromJsonStringToList(failDetailJson, CalPersonOPFailDetail.class);
            for (CalPersonOPFailDetail detail : failDetailList) {
                OperateErrorInfo errorInfo = new OperateErrorInfo();
                // personId == -1 表示批量级别错误
                if (detail.getPersonId() == -1) {
                    errorInfo.setMessage(detail.getErrorMsg());
                } else {
                    errorInfo.setMessage(detail.getPersonName() + "（" + detail.getFileNumber() 
                        + "）：" + detail.getErrorMsg());
                }
                errorInfo.setTitle(opLabel);
                // Every entry is marked as an Error level and titled with the operation label.
                errorInfo.setErrorLevel(String.valueOf(ErrorLevel.Error));
                allErrorInfo.add(errorInfo);
            }
        }
        // With null or empty details, an OperationResult with no errors is still written,
        // replacing any earlier value.
        String serialResult = DataEntitySerializer.serializerToString(operationResult,option);
        pageCache.put("operationresult", serialResult);
    }

    /**
     * Any Number becomes an int and anything else becomes 0; for example, a Long 5 gives 5 and
     * null gives 0.
     */
    private static int toInt(Object val) {
        if (val instanceof Number) {
            return ((Number) val).intValue();
        }
        return 0;
    }

    /**
     * 获取批量异步处理前的确认消息
     * 子类可重写此方法，返回非空字符串以在批量操作前弹出确认框
     * 
     * @param opEnum 操作枚举
     * @param selectedRows 选中的行集合
     * @return 确认消息，返回null或空字符串表示不需要确认
     */
    protected String getAsyncBatchConfirmMsg(CalPersonOperationEnum opEnum, ListSelectedRowCollection selectedRows) {
        // Default hook: returning null means async batches start without a dialog. A non-empty
        // string makes beforeDoOperation stash state and ask first.
        return null;
    }

    /**
     * 使用选中行启动批量异步任务
     * 
     * @param listSelectedData 选中的行集合
     * @param formOperateOption 表单操作参数
     */
    private void startCalPersonOPAsyncWithSelectedRows(ListSelectedRowCollection listSelectedData, OperateOption formOperateOption) {
        // Resolves the person ids for the async task from the selection, or from the whole task
        // when nothing is selected, filtering both by data rules.
        List<Long> calPersonIds = null;
        // Uses the permission item of the current operation. A null enum gives a null permission
        // item.
        String permissionItemId = calPersonOperationEnum != null ? calPersonOperationEnum.getPermission() : null;

        if (listSelectedData != null && !listSelectedData.isEmpty()) {
            calPersonIds = listSelectedData.stream()
                    .map(row -> (Long) row.getPrimaryKeyValue())
                    .collect(Collectors.toList());

            Set<Long> fitDataRuleIds = CalPersonListHelper.getCalPersonFitDataRuleIdsByCalTask(
                    RequestContext.get().getCurrUserId(), getCheckRightAppId("/UHMBBGZQ65X"),
                    permissionItemId, listSelectedData.getPrimaryKeyValues(),
                    getCalTaskId(), getQueryFilters(getCalTaskId(), null, permissionItemId));

            // The list is narrowed only when the permitted set is smaller. A null result keeps the
            // selected ids unfiltered, and taking ids from the set loses the selection order.
            if (fitDataRuleIds != null && fitDataRuleIds.size() < calPersonIds.size()) {
                calPersonIds = new ArrayList<>(fitDataRuleIds);
                if (fitDataRuleIds.isEmpty()) {
                    getView().showTipNotification(ResManager.loadKDString("未找到符合条件的数据。",
                            "AbstractCalPersonList_4", "swc-hsas-formplugin", new Object[0]));
                    return;
                }
                if (!fitDataRuleIds.isEmpty()) {
                    getView().showTipNotification(
                            MessageFormat.format(ResManager.loadKDString("您仅有“核算名单”“{0}”的部分数据权限，已自动排除无权限数据。",
                                    "AbstractCalPersonList_1", "swc-hsas-formplugin", new Object[0]),
                                    calPersonOperationEnum.getOperationName()));
                }
            }
        } else {
            // Whole-task case: the permitted ids of the task become the list, and an empty result
            // stops here with a tip.
            Set<Long> fitDataRuleIds = CalPersonListHelper.getCalPersonFitDataRuleIdsByCalTask(
                    RequestContext.get().getCurrUserId(), getCheckRightAppId("/UHMBBGZQ65X"),
                    permissionItemId, null, getCalTaskId(), getQueryFilters(getCalTaskId(), null, permissionItemId));

            if (fitDataRuleIds == null || fitDataRuleIds.isEmpty()) {
                getView().showTipNotification(ResManager.loadKDString("未找到符合条件的数据。",
                        "AbstractCalPersonList_4", "swc-hsas-formplugin", new Object[0]));
                return;
            }
            calPersonIds = new ArrayList<>(fitDataRuleIds);
        }
        
        // Uses the field's current operation and the original form option, so needCreate can still
        // come from the option.
        startCalPersonOPAsync(calPersonIds, getCalTaskId(), calPersonOperationEnum, formOperateOption);
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        // Handles only the async-batch dialog; every other callback id goes to the parent
        // implementation.
        if (ASYNC_BATCH_CONFIRM_CALLBACK.equals(e.getCallBackId())) {
            // Both OK and Yes continue, since the dialog is shown with OKCancel but either result
            // is accepted.
            if (MessageBoxResult.OK.equals(e.getResult()) || MessageBoxResult.Yes.equals(e.getResult())) {
                // 从PageCache重建选中的人员ID列表
                String idsJson = getView().getPageCache().get(ASYNC_BATCH_CALPERSON_IDS);
                List<Long> calPersonIds = null;
                if (idsJson != null && !idsJson.isEmpty()) {
                    calPersonIds = SerializationUtils.fromJsonStringToList(idsJson, Long.class);
                }
                // Both cache entries are removed as soon as they are read, so a later dialog
                // cannot pick up stale ids or a stale operation.
                getView().getPageCache().remove(ASYNC_BATCH_CALPERSON_IDS);
                
                // 从PageCache重建操作枚举，用于任务名称和权限校验
                String opEnumKey = getView().getPageCache().get(ASYNC_BATCH_OP_ENUM_KEY);
                getView().getPageCache().remove(ASYNC_BATCH_OP_ENUM_KEY);
                CalPersonOperationEnum opEnum = CalPersonOperationEnum.getCalOperationEnum(opEnumKey);
                // Without a known operation there is neither a permission item nor a task name, so
                // nothing is started and the case is only logged.
                if (opEnum == null) {
                    // 无法确定操作类型，直接返回不执行
                    logger.error("[AbstractCalPersonList] confirmCallBack: opEnumKey from PageCache is null or invalid, skip async task. opEnumKey=" + opEnumKey);
                    return;
                }

                String permissionItemId = opEnum.getPermission();

                // Data rules are checked again at confirm time, because permissions or data may
                // have changed while the dialog was open. The narrowing rules are the same as in
                // startCalPersonOPAsyncWithSelectedRows.
                if (calPersonIds != null && !calPersonIds.isEmpty()) {
                    Set<Long> fitDataRuleIds = CalPersonListHelper.getCalPersonFitDataRuleIdsByCalTask(
                            RequestContext.get().getCurrUserId(), getCheckRightAppId("/UHMBBGZQ65X"),
                            permissionItemId, calPersonIds.toArray(),
                            getCalTaskId(), getQueryFilters(getCalTaskId(), null, permissionItemId));

                    if (fitDataRuleIds != null && fitDataRuleIds.size() < calPersonIds.size()) {
                        calPersonIds = new ArrayList<>(fitDataRuleIds);
                        if (fitDataRuleIds.isEmpty()) {
                            getView().showTipNotification(ResManager.loadKDString("未找到符合条件的数据。",
                                    "AbstractCalPersonList_4", "swc-hsas-formplugin", new Object[0]));
                            return;
                        }
                        if (!fitDataRuleIds.isEmpty()) {
                            getView().showTipNotification(
                                    MessageFormat.format(ResManager.loadKDString(
                                            "您仅有\"核算名单\"\"{0}\"的部分数据权限，已自动排除无权限数据。",
                                            "AbstractCalPersonList_1", "swc-hsas-formplugin", new Object[0]),
                                            opEnum.getOperationName()));
                        }
                    }
                } else {
                    // No stored ids means the whole task, resolved now rather than when the dialog
                    // opened.
                    Set<Long> fitDataRuleIds = CalPersonListHelper.getCalPersonFitDataRuleIdsByCalTask(
                            RequestContext.get().getCurrUserId(), getCheckRightAppId("/UHMBBGZQ65X"),
                            permissionItemId, null, getCalTaskId(), getQueryFilters(getCalTaskId(), null, permissionItemId));

                    if (fitDataRuleIds == null || fitDataRuleIds.isEmpty()) {
                        getView().showTipNotification(ResManager.loadKDString("未找到符合条件的数据。",
                                "AbstractCalPersonList_4", "swc-hsas-formplugin", new Object[0]));
                        return;
                    }
                    calPersonIds = new ArrayList<>(fitDataRuleIds);
                }

                // A null form option is passed because the original FormOperate is not available
                // in this callback.
                startCalPersonOPAsync(calPersonIds, getCalTaskId(), opEnum, null);
            } else {
                // On cancel, both stashed entries are dropped so they cannot affect the next
                // operation.
                getView().getPageCache().remove(ASYNC_BATCH_CALPERSON_IDS);
                getView().getPageCache().remove(ASYNC_BATCH_OP_ENUM_KEY);
            }
            return;
        }
        super.confirmCallBack(e);
    }

    /**
     * 将人员ID列表放入缓存，返回缓存key
     * 使用简单的字节序列存储，返回字符串类型的key
     * 
     * @param calPersonIds 人员ID列表
     * @return 缓存key
     */
    private String putCalPersonIdsToCache(List<Long> calPersonIds) {
        // 生成唯一的缓存key
        String cacheKey = "hsas:cpop:ids:" + System.currentTimeMillis() + ":" + UUID.randomUUID().toString().replace("-", "");
        // 使用SWCAppCache
        ISWCAppCache appCache = SWCAppCache.get("hsas_calpersonop");
        // 将Long列表转换为字节数组（8字节/Long）
        ByteBuffer buffer = ByteBuffer.allocate(calPersonIds.size() * 8);
        // Each id is written as 8 bytes in ByteBuffer's default big-endian order, keeping the list
        // order; 3 ids fill 24 bytes. A null element fails when it is unboxed.
        for (Long id : calPersonIds) {
            buffer.putLong(id);
        }
        // The key joins a millisecond timestamp with a dash-free random UUID, so calls in the same
        // millisecond still get distinct keys. The reader must use the same cache and the same
        // 8-byte layout.
        appCache.put(cacheKey, buffer.array(), 1800);
        logger.info("putCalPersonIdsToCache: cached {} ids, key={}", calPersonIds.size(), cacheKey);
        // The key goes into the task parameters as "calPersonIdsCacheKey" instead of the id list
        // itself.
        return cacheKey;
    }
}
