/*
 * Sorts the payroll calculation tasks chosen for a person operation into valid and invalid lists
 * inside a shared CalPayRollTaskContext, then fills the valid ones with fields read from
 * hsas_calpayrolltask. initCalPayRollTaskContext(Map) drives the work in two phases: first a
 * per-task mutex check, then one batch query that rejects deleted, new or discarded tasks and
 * tasks with no countable persons, recording a message for each. Subclasses supply
 * beforeDoOperation and may override the hook methods that switch checks on or off. Person counts
 * apply data-rule filters that are fetched once and kept in the page cache. Releasing the locks of
 * tasks that stay valid is left to releaseDistributedLock.
 */
package kd.swc.hsas.formplugin.web.guide;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.swc.hsas.business.cal.helper.CalPersonListHelper;
import kd.swc.hsas.business.cal.vo.CalPayRollTaskContext;
import kd.swc.hsas.business.calpayrolltask.CalPayrollTaskHelper;
import kd.swc.hsbp.business.cal.helper.PayrollTaskHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.enums.CalPayrollTaskStateEnum;
import kd.swc.hsbp.common.enums.CalPersonOperationEnum;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.common.vo.CalPayRollTask;
import kd.swc.hsbp.formplugin.web.SWCDataBaseList;

/**
 * Subclasses must set calPersonOperationEnum before calling initCalPayRollTaskContext(Map),
 * because the mutex check, every failure message and every lock release read it.
 */
public abstract class AbstractCalPersonOperation extends SWCDataBaseList {

    private static final Log logger = LogFactory.getLog(AbstractCalPersonOperation.class);

    /**
     * 权限过滤条件
     */
    public static final String CAL_PAY_ROLL_TASK_PERM_FILTER = "calPayRollTaskPermFilter";
    /**
     * 核算任务字段
     */
    protected static final String KEY_CALTASK = "caltask";

    public static final int DEFAULT_SIZE = 5000;

    public static final String CALLBACK_INVOKE = "CallBackInvoke";

    public static final String OPERATION = "invokeOperation";

    /**
     * 操作完结
     */
    public static final String OPERATION_COMPLETED = "operationCompleted";
    /**
     * 上下文对象信息
     */
    protected CalPayRollTaskContext calPayRollTaskContext;
    /**
     * 核算人员操作枚举
     */
    protected CalPersonOperationEnum calPersonOperationEnum;

    /**
     * 添加当前操作的行为
     *
     * @return 操作行为列表
     */
    protected List<CalPersonOperationEnum> operationKey() {
        // The default returns an empty list with initial capacity 10, so no operation is listed
        // unless a subclass overrides this.
        return new ArrayList<CalPersonOperationEnum>(10);
    }

    /******************************
     * 抽象函数
     *******************/

    /**
     * 操作之前构建自定义参数
     *
     * @param args               操作事件参数
     * @param payRollTask        核算任务信息
     */
    protected abstract void beforeDoOperation(BeforeDoOperationEventArgs args,
                                              CalPayRollTask payRollTask);

    /**
     * When true, which is the default, each selected task goes through
     * CalPayrollTaskHelper.checkCalPayRollTaskIsMutex. Returning false skips that check, so every
     * selected task enters the valid list before the database checks.
     */
    protected boolean operationMutex() {
        return true;
    }

    protected void execute() {}

    /**
     * When true, a task with zero countable persons is rejected. Returning false lets such tasks
     * pass both person-count checks in initCalPayRollTaskContext.
     */
    protected boolean isSelectData() {
        return true;
    }

    protected boolean isCanSelectData() {
        return false;
    }

    /**
     * 校验核算任务状态
     * @param calPayrollTaskStateEnum 核算任务状态
     * @return 是否允许该状态继续操作
     */
    protected boolean checkCalPayrollTaskState(CalPayrollTaskStateEnum calPayrollTaskStateEnum) {
        // Returning false means tasks in the CREATE or DISUSED state are always rejected. A
        // subclass returns true for a given state to let those tasks pass the state check and
        // continue to the person-count checks.
        return false;
    }

    /******************************
     * @param args
     * @see AbstractCalPersonOperation#beforeDoOperation(BeforeDoOperationEventArgs, CalPayRollTask)
     */
    protected void cancelOperation(BeforeDoOperationEventArgs args) {
        args.setCancel(true);
    }

    /**
     * 初始化构建对线信息选择的核算人员信息
     *
     * @param selectCalPayRollTaskMap 选择的核算任务
     */
    protected void initCalPayRollTaskContext(Map<Long, CalPayRollTask> selectCalPayRollTaskMap) {
        // The context must exist before the mutex pass, because that pass appends into its valid,
        // invalid and failure lists. The start time is taken once, so the second log entry shows
        // the total time including the first phase.
        long start = System.currentTimeMillis();
        // 创建上下文对象
        calPayRollTaskContext = new CalPayRollTaskContext();
        // 初始化开始时间
        calPayRollTaskContext.setStartTime(new Date());
        // 初始化操作行为
        calPayRollTaskContext.setCalPersonOperationEnum(calPersonOperationEnum);
        // 构建traceID
        calPayRollTaskContext.setTraceId(RequestContext.get().getTraceId());
        // 选择任务总数
        calPayRollTaskContext.setSelectDatas((long) selectCalPayRollTaskMap.size());
        // 记录调用的类名
        calPayRollTaskContext.setSourceTypeName(getPluginName());
        // 构建有效数据和无效数据
        operationMutex(selectCalPayRollTaskMap);
        logger.info("核算任务批量操作初始化加锁耗时{}", System.currentTimeMillis() - start);
        // The second phase sees only tasks that passed the mutex check, so a task rejected there
        // is never queried from the database.
        initCalPayRollTaskContext();
        logger.info("核算任务批量操作初始化耗时{}", System.currentTimeMillis() - start);
    }

    /**************************************************
     * 根据有效数据查询核算任务信息，将重要的信息缓存起来，避免循环检查数据浪费机器资源
     **************************************************/
    private List<DynamicObject> queryCalPayRollTask(List<CalPayRollTask> validDatas) {
        // 获取核算任务的ID
        Set<Long> calTables = validDatas.stream().map(CalPayRollTask::getCalPayRollTaskId)
                .collect(Collectors.toSet());
        // All valid ids are read in a single query. The set removes duplicate ids, and an id with
        // no row is simply absent from the result, which the caller treats as a deleted task. Only
        // the columns read later in initCalPayRollTaskContext are selected.
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calpayrolltask");
        QFilter ids = new QFilter("id", "in", calTables);
        DynamicObject[] calPayRollTasks = helper.queryOriginalArray("id,number,taskstatus,"
                        + "country.id,calrulev.opentaxcal,calrulev.trdtaxcalmethod,calrulev.istrdtaxcal,ishandleproration,payrolldate",
                new QFilter[] {ids});
        List<DynamicObject> result = new ArrayList<>(calPayRollTasks.length);
        Collections.addAll(result,calPayRollTasks);
        return result;
    }

    /**************************************************
     * 构建核算任务，区分有效数据和无效数据
     **************************************************/
    private void operationMutex(Map<Long, CalPayRollTask> selectCalPayRollTaskMap) {
        // 获取无效的数据的列表
        List<CalPayRollTask> invalidDatas = calPayRollTaskContext.getInvalidDatas();
        // 获取有效的数据
        List<CalPayRollTask> validDatas = calPayRollTaskContext.getValidDatas();
        // Rejected entries are removed from the caller's map through the iterator, so after this
        // call the map holds only the tasks that passed. Tasks rejected here get no
        // PayrollTaskHelper.release call.
        Iterator<Map.Entry<Long, CalPayRollTask>> iterator = selectCalPayRollTaskMap.entrySet()
                .iterator();
        boolean temp = operationMutex();
        while (iterator.hasNext()) {
            Map.Entry<Long, CalPayRollTask> calPayRollTaskEntry = iterator.next();
            CalPayRollTask calPayRollTask = calPayRollTaskEntry.getValue();
            if (temp) {
                // A non-empty message rejects the task. The message goes only into the context's
                // failure list and is not set on the task itself.
                String msg = CalPayrollTaskHelper.checkCalPayRollTaskIsMutex(calPayRollTask,calPersonOperationEnum);
                if (SWCStringUtils.isNotEmpty(msg)) {
                    calPayRollTaskContext.getValidateCauseOfFailure().add(msg);
                    invalidDatas.add(calPayRollTask);
                    iterator.remove();
                    continue;
                }
            }
            // Valid tasks keep the iteration order of the selected map.
            validDatas.add(calPayRollTask);
        }
    }

    /**************************************************
     * 构建任务上下文信息
     **************************************************/
    private void initCalPayRollTaskContext() {
        // 核算任务的信息
        List<DynamicObject> DBCalPayRollTasks = queryCalPayRollTask(
                calPayRollTaskContext.getValidDatas());
        // Indexing the rows by id gives each valid task a direct lookup instead of a scan of the
        // query result.
        Map<Long, DynamicObject> DBCalPayRollTaskIdMap = new HashMap<>(DBCalPayRollTasks.size());
        for (DynamicObject calPayRollTask : DBCalPayRollTasks) {
            DBCalPayRollTaskIdMap.put(calPayRollTask.getLong("id"), calPayRollTask);
        }
        // 核算任务被删除
        String errorMessage = ResManager.loadKDString("编码为%s的核算任务：核算任务已经被删除。",
                "AbstractCalPayRollTaskList_3", "swc-hsas-formplugin");

        // Each failure case has two message forms: the one with the task number is set on the
        // task, and the generic one is added to the context's failure list. Strings with {0}
        // placeholders are filled by MessageFormat and strings with %s by String.format in
        // Locale.ROOT; pairing a string with the other formatter would leave its placeholder
        // unfilled.
        String validateCauseOfFailure = ResManager.loadKDString("核算任务已经被删除。",
                "AbstractCalPayRollTaskList_4", "swc-hsas-formplugin");

        String createTaskValidatorErrorMessage = ResManager.loadKDString(
                "{0}：核算任务未添加薪资档案，不能进行{1}操作。", "AbstractCalPayRollTaskList_5",
                "swc-hsas-formplugin");

        String disusedTaskValidatorErrorMessage = ResManager.loadKDString("编码为{0}的核算任务：核算任务已废弃，无法{1}。",
                "AbstractCalPayRollTaskList_13", "swc-hsas-formplugin");

        String createTaskStatusCauseOfFailure = ResManager.loadKDString("当前核算任务未添加薪资档案，无法进行%s操作。",
                "AbstractCalPayRollTaskList_14", "swc-hsas-formplugin");

        String disusedTaskStatusCauseOfFailure = ResManager.loadKDString("当前核算任务已废弃，无法进行%s操作。",
                "AbstractCalPayRollTaskList_15", "swc-hsas-formplugin");
        // 获取无效的数据列表
        List<CalPayRollTask> invalidDatas = calPayRollTaskContext.getInvalidDatas();
        List<CalPayRollTask> validDatas = calPayRollTaskContext.getValidDatas();
        // Every rejection below takes the same steps: set the task's message, add a generic cause,
        // release the task's lock with the operation key, move the task to invalidDatas and drop
        // it through the iterator. Dropping through the iterator is what allows removal from the
        // list while it is being looped.
        Iterator<CalPayRollTask> iterator = validDatas.iterator();
        while (iterator.hasNext()) {
            CalPayRollTask calPayRollTaskTemp = iterator.next();
            DynamicObject calPayRollTask = DBCalPayRollTaskIdMap
                    .get(calPayRollTaskTemp.getCalPayRollTaskId());
            if (calPayRollTask == null) {
                // 核算任务不存在
                calPayRollTaskTemp.setCalPayRollTaskValidatorErrorMsg(
                        String.format(Locale.ROOT, errorMessage, calPayRollTaskTemp.getNumber()));
                invalidDatas.add(calPayRollTaskTemp);
                calPayRollTaskContext.getValidateCauseOfFailure().add(validateCauseOfFailure);
                // 移除锁
                PayrollTaskHelper.release("hsas_calpayrolltask",
                        String.valueOf(calPayRollTaskTemp.getCalPayRollTaskId()),
                        calPersonOperationEnum.getOperationKey());
                iterator.remove();
                continue;
            }
            CalPayrollTaskStateEnum calPayrollTaskStateEnum = CalPayrollTaskStateEnum
                    .getCalTaskState(calPayRollTask.getString("taskstatus"));
            // 新建或已废弃状态的任务无效，除非子类校验允许该状态
            if ((CalPayrollTaskStateEnum.CREATE.equals(calPayrollTaskStateEnum)
                    || CalPayrollTaskStateEnum.DISUSED.equals(calPayrollTaskStateEnum))
                            && !checkCalPayrollTaskState(calPayrollTaskStateEnum)) {
                if (CalPayrollTaskStateEnum.CREATE.equals(calPayrollTaskStateEnum)) {
                    calPayRollTaskTemp.setCalPayRollTaskValidatorErrorMsg(
                            MessageFormat.format(createTaskValidatorErrorMessage,
                                    calPayRollTaskTemp.getNumber(),
                                    calPersonOperationEnum.getOperationName()));
                    calPayRollTaskContext.getValidateCauseOfFailure()
                            .add(String.format(Locale.ROOT, createTaskStatusCauseOfFailure,
                                    calPersonOperationEnum.getOperationName()));
                }
                else {
                    calPayRollTaskTemp.setCalPayRollTaskValidatorErrorMsg(
                            MessageFormat.format(disusedTaskValidatorErrorMessage,
                                    calPayRollTaskTemp.getNumber(),
                                    calPersonOperationEnum.getOperationName()));
                    calPayRollTaskContext.getValidateCauseOfFailure()
                            .add(String.format(Locale.ROOT, disusedTaskStatusCauseOfFailure,
                                    calPersonOperationEnum.getOperationName()));
                }
                // 移除锁
                PayrollTaskHelper.release("hsas_calpayrolltask",
                        String.valueOf(calPayRollTaskTemp.getCalPayRollTaskId()),
                        calPersonOperationEnum.getOperationKey());
                invalidDatas.add(calPayRollTaskTemp);
                iterator.remove();
                continue;
            }
            // 任务类型为2时，不按权限统计任务下的核算人员数量，数量为0则数据无效（删除、废弃操作除外）
            if ("2".equals(calPayRollTaskTemp.getTaskType())
                    && calPersonOperationEnum != CalPersonOperationEnum.OP_DELETE
                    && calPersonOperationEnum != CalPersonOperationEnum.OP_ABANDON) {
                // This counts every calperson row of the task, with no data-rule filter and no
                // calmainid condition, unlike count(). For example, a task with 4 rows the user
                // cannot see gets realCount 4 here and passes, but it can still fail the
                // permission-filtered check further down. Delete and abandon operations skip this
                // block entirely.
                int realCount = getCalPersonCountWithNoPerm(
                        calPayRollTaskTemp.getCalPayRollTaskId());
                // When isSelectData() is false, the count is still queried but has no effect.
                if (isSelectData() && realCount == 0) {
                    calPayRollTaskTemp.setCalPayRollTaskValidatorErrorMsg(MessageFormat.format(
                            createTaskValidatorErrorMessage, calPayRollTaskTemp.getNumber(),
                            calPersonOperationEnum.getOperationName()));
                    calPayRollTaskContext.getValidateCauseOfFailure()
                            .add(String.format(Locale.ROOT, createTaskStatusCauseOfFailure,
                                    calPersonOperationEnum.getOperationName()));
                    // 移除锁
                    PayrollTaskHelper.release("hsas_calpayrolltask",
                            String.valueOf(calPayRollTaskTemp.getCalPayRollTaskId()),
                            calPersonOperationEnum.getOperationKey());
                    invalidDatas.add(calPayRollTaskTemp);
                    iterator.remove();
                    continue;
                }
            }
            List<Long> calPersons = calPayRollTaskTemp.getCalPersons();
            // Pre-selected person ids take priority: a task carrying 3 ids gets a count of 3
            // without any query. Only a null list triggers count(), which applies the data-rule
            // filter. An empty non-null list gives 0.
            calPayRollTaskTemp.setCountCalPersons(calPersons == null
                    ? count(calPayRollTaskTemp.getCalPayRollTaskId()) : calPersons.size());
            // 是否查询存在数据
            // 已核算详情不需要校验
            // 删除的逻辑中，按照任务希望全部查询出来，不管权限如何，甚至不能用当前详情
            if (isSelectData() && calPayRollTaskTemp.getCountCalPersons() == 0
                    && !CalPersonOperationEnum.OP_SHOWAPPROVEDETAIL.getOperationKey()
                            .equals(calPersonOperationEnum.getOperationKey())
                    && !CalPersonOperationEnum.OP_VIEWPAYDETAIL.getOperationKey()
                            .equals(calPersonOperationEnum.getOperationKey())
                    && !CalPersonOperationEnum.OP_DELETE.getOperationKey()
                            .equals(calPersonOperationEnum.getOperationKey())
                    && !CalPersonOperationEnum.OP_ABANDON.getOperationKey()
                            .equals(calPersonOperationEnum.getOperationKey())) {
                // This is reached when no person is counted under the data rules, so the message
                // speaks of missing data-rule rights. Approval detail, pay detail, delete and
                // abandon operations skip this check.
                calPayRollTaskTemp.setCalPayRollTaskValidatorErrorMsg(MessageFormat.format(
                        ResManager.loadKDString("{0}：您没有“核算名单”“{1}”的数据规则权限，请联系管理员。",
                                "AbstractCalPayRollTaskList_19", "swc-hsas-formplugin"),
                        calPayRollTaskTemp.getNumber(),
                        calPersonOperationEnum.getOperationName()));
                calPayRollTaskContext.getValidateCauseOfFailure().add(MessageFormat.format(
                        ResManager.loadKDString("您没有“核算名单”“{0}”的数据规则权限，请联系管理员。",
                                "AbstractCalPersonList_0", "swc-hsas-formplugin"),
                        calPersonOperationEnum.getOperationName()));
                // 移除锁
                PayrollTaskHelper.release("hsas_calpayrolltask",
                        String.valueOf(calPayRollTaskTemp.getCalPayRollTaskId()),
                        calPersonOperationEnum.getOperationKey());
                invalidDatas.add(calPayRollTaskTemp);
                iterator.remove();
                continue;
            }
            // 任务的状态
            calPayRollTaskTemp
                    .setPayRollTaskStatus(calPayRollTask.getString("taskstatus"));
            // 自定义参数
            Map<String, String> operationParam = new HashMap<String, String>(16);
            // Each valid task gets its own parameter map, seeded with the current language tag
            // under the key langCode.
            operationParam.put("langCode", Lang.get().getLangTag());
            calPayRollTaskTemp.setOperationParam(operationParam);
            // 是否开启个税计算
            String openTaxCal = calPayRollTask.getString("calrulev.opentaxcal");
            // An empty or missing calrulev.opentaxcal is stored as "0"; any other value is copied
            // unchanged.
            if (SWCStringUtils.isEmpty(openTaxCal)) {
                calPayRollTaskTemp.setOpenTaxCal("0");
            }
            else {
                calPayRollTaskTemp.setOpenTaxCal(openTaxCal);
            }
            // These reads, like the opentaxcal read above, rely on the same column names appearing
            // in the select string of queryCalPayRollTask.
            calPayRollTaskTemp.setCountryId(calPayRollTask.getLong("country.id"));
            calPayRollTaskTemp
                    .setHandleProration(calPayRollTask.getString("ishandleproration"));
            calPayRollTaskTemp
                    .setTrdTaxCalMethod(calPayRollTask.getString("calrulev.trdtaxcalmethod"));
            calPayRollTaskTemp.setIsThirdCalTax(calPayRollTask.getBoolean("calrulev.istrdtaxcal"));
            // 薪资日期
            calPayRollTaskTemp.setPayrollDate(calPayRollTask.getDate("payrolldate"));
        }
    }

    private int getCalPersonCountWithNoPerm(long calTaskId) {
        // 查询核算人员表，根据核算任务id统计，不做权限过滤
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calperson");
        QFilter qFilter = new QFilter("caltask.id", "=",
                calTaskId);
        // The result is the number of matching calperson rows. It is not limited by the user's
        // data rules.
        return helper.count(new QFilter[] { qFilter });
    }

    /**
     * 释放分布式锁
     */
    public void releaseDistributedLock() {
        // This reads the context stored as JSON in the page cache under "calPayRollTaskContext",
        // not the in-memory field.
        CalPayRollTaskContext calPayRollTaskContext = SerializationUtils.fromJsonString(this.getView().getPageCache().get("calPayRollTaskContext"), CalPayRollTaskContext.class);
        releaseDistributedLock(calPayRollTaskContext);
    }

    /**
     * 释放分布式锁
     * @param calPayRollTaskContext 任务上下文对象
     */
    public void releaseDistributedLock(CalPayRollTaskContext calPayRollTaskContext) {
        // Only tasks still in the valid list are released here, since invalid tasks in the second
        // phase were released when they were rejected. The lock key comes from the operation
        // stored in the context, not from the calPersonOperationEnum field.
        List<CalPayRollTask> validDatas = calPayRollTaskContext.getValidDatas();
        // 移除锁
        for (CalPayRollTask validData : validDatas) {
            PayrollTaskHelper.release("hsas_calpayrolltask",
                    String.valueOf(validData.getCalPayRollTaskId()),
                    calPayRollTaskContext.getCalPersonOperationEnum().getOperationKey());
        }
    }

    /**
     * 核算任务id获取核算任务数据
     *
     * @param taskId           核算任务id
     * @param selectProperties 字段信息
     * @return 核算任务信息
     */
    protected DynamicObject getCalTaskInfo(long taskId, String selectProperties) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calpayrolltask");
        // The task is looked up by primary key, and only the comma-separated properties given by
        // the caller are loaded.
        return helper.queryOne(selectProperties, Long.valueOf(taskId));
    }

    /**
     * 计算理论计算人员
     */
    protected int count(Long calTaskId) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calperson");
        QFilter qFilter = new QFilter("caltask.id", "=",
                calTaskId);
        // Only rows of the task whose calmainid is 0 are counted, and each data-rule filter is
        // then ANDed onto that condition.
        qFilter.and(new QFilter("calmainid", "=", 0));
        // 过滤已有权限
        List<QFilter> authorizedDataRuleQFilter = this.getAuthorizedDataRuleQFilter();
        // A null filter list, which is also the result after a failed permission lookup, adds an
        // always-false condition. The count is then 0, and initCalPayRollTaskContext rejects the
        // task whenever isSelectData() is true.
        if (authorizedDataRuleQFilter != null) {
            for (QFilter authFilter : authorizedDataRuleQFilter) {
                qFilter.and(authFilter);
            }
        }
        else {
            // 无权限过滤条件时查不到任何数据
            qFilter.and(new QFilter("1", "!=", 1));
        }
        return helper.count(new QFilter[] { qFilter });
    }

    protected List<QFilter> getAuthorizedDataRuleQFilter() {
        List<QFilter> authorizedDataRuleQFilter = null;
        // The page cache is checked first. The filter list is stored Base64-serialized under
        // CAL_PAY_ROLL_TASK_PERM_FILTER, so the permission service is called at most once per page
        // while that entry exists.
        String calPayRollTaskPermFilter = getView().getPageCache()
                .get(CAL_PAY_ROLL_TASK_PERM_FILTER);
        if (HRStringUtils.isNotEmpty(calPayRollTaskPermFilter)) {
            authorizedDataRuleQFilter = (List<QFilter>) SerializationUtils
                    .deSerializeFromBase64(calPayRollTaskPermFilter);
        }
        else {
            // 查询数据权限过滤条件
            try {
                // If neither the field nor the page cache holds a context, the permission lookup
                // below fails inside the try. The failure is logged, and null is returned.
                if (calPayRollTaskContext == null) {
                    calPayRollTaskContext = getCalPayRollTaskContext();
                }
                // An operation with no permission item of its own falls back to the fixed item id
                // on the next lines.
                String permItemId = calPayRollTaskContext.getCalPersonOperationEnum().getPermission();
                if (SWCStringUtils.isEmpty(permItemId)) {
                    // 默认授权为当前页面授权
                    permItemId = "47150e89000000ac";
                }
                authorizedDataRuleQFilter = SWCPermissionServiceHelper.getAuthorizedDataRuleQFilter(
                        "/UHMBBGZQ65X", "hsas_calperson", permItemId);
                // Only a successful lookup is cached. After an exception nothing is stored, so the
                // next call tries the service again.
                getView().getPageCache().put(CAL_PAY_ROLL_TASK_PERM_FILTER,
                        SerializationUtils.serializeToBase64(authorizedDataRuleQFilter));
            }
            catch (Exception e) {
                logger.error("invoke hrcs IHRCSDataPermissionService error", e);
            }
        }
        return authorizedDataRuleQFilter;
    }
    
    protected CalPayRollTaskContext getCalPayRollTaskContext() {
        
        // The field wins when it is set. Otherwise the page-cache copy is deserialized on every
        // call without being stored in the field, and null is returned when neither exists.
        if (calPayRollTaskContext != null) {
            return calPayRollTaskContext;
        }
        
        String calPayRollTaskContextJson = getView().getPageCache()
                .get("calPayRollTaskContext");
        if (calPayRollTaskContextJson != null) {
            return (CalPayRollTaskContext) SerializationUtils
                    .fromJsonString(calPayRollTaskContextJson, CalPayRollTaskContext.class);
        }
        return null;
    }
    
    protected String getTraceId() {
        CalPayRollTaskContext calPayRollTaskContext = getCalPayRollTaskContext();
        // Callers get an empty string, never null, when no context can be found.
        if (calPayRollTaskContext != null) {
            return calPayRollTaskContext.getTraceId();
        }
        else {
            return "";
        }
    }

    /**
     * 根据是否包含数据权限来生成过滤条件
     * 
     * @param calTaskId 核算任务id
     * @param selectRows 选中的核算人员id
     * @param  permItemId 权限项
     * @return 查询过滤条件
     */
    protected QFilter[] getQueryFilters(Long calTaskId, long[] selectRows, String permItemId) {
        // Filter building is delegated to CalPersonListHelper. The app id is resolved from the
        // same identifier string passed to the permission lookup in getAuthorizedDataRuleQFilter.
        return CalPersonListHelper.buildCalPersonQueryFilters(this.getView(), calTaskId, selectRows,permItemId,getCheckRightAppId("/UHMBBGZQ65X"));
    }

}
