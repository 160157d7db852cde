/*
 * Runs the toolbar operations of one import task's temporary-data list: import, data
 * preprocessing, validation, audit and unaudit, write-in, reverse write-in, report viewing and
 * delete. beforeDoOperation first checks the button permission and then routes by operation key.
 * Each long-running action follows the same path: it refuses if the task is closed or busy, then
 * saves a verify record that also moves the task status. It then registers a background task whose
 * id is cached under the verify record id, starts the work on a thread pool or through the hscs
 * service, and opens the shared progress form. The import task id, name, template id, write type
 * and tab key all come from this form's custom parameters. closedCallBack refreshes the list or
 * chains the next form when each modal closes.
 */
package kd.swc.hsas.formplugin.web.basedata.importtask.guide;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.util.JSONUtils;
import kd.hr.hbp.business.bgtask.HRBackgroundTaskHelper;
import kd.hr.hbp.common.util.guava.ImmutableSetUtil;
import kd.swc.hsas.business.cal.helper.CalHelper;
import kd.swc.hsas.business.importtaskguide.DataPreDealTask;
import kd.swc.hsas.business.importtaskguide.utils.ImportTaskUtils;
import kd.swc.hsas.common.constants.ImportTaskConstants;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.business.threadpool.SWCThreadPoolFactory;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCListUtils;
import kd.swc.hsbp.common.util.SWCMServiceUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.formplugin.web.SWCCoreBaseBillList;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.exception.ExceptionUtils;

/**
 * 导入任务向导列表动态按钮功能操作插件
 */
public final class ImportTaskGuideOpereateBillList extends SWCCoreBaseBillList {

    /**
     * Shared by all instances; used to log save failures, remote-call failures and
     * batch-completion notices.
     */
    private static final Log logger = LogFactory.getLog(ImportTaskGuideOpereateBillList.class);

    /**
     * Operation keys that beforeDoOperation routes on and checkHaveButtonPerm checks; they must
     * match the operation keys configured on the list buttons.
     */
    private static final String DONOTHING_DATAPREDEAL = "donothing_datapredeal";
    private static final String DONOTHING_CHECK = "donothing_check";
    private static final String DONOTHING_IMPORT = "donothing_import";
    /**
     * Close-callback ids. IMPORTDATA and IMPORTINGDATA chain the import form to its progress board
     * and then to the result form, while CHECKPROGRESS and DATAPREDEAL only lead to a list refresh
     * in closedCallBack.
     */
    private static final String IMPORTDATA = "importData";
    private static final String CHECKPROGRESS = "checkprogress";
    private static final String DATAPREDEAL = "dataPreDeal";
    private static final String IMPORTINGDATA = "importingData";
    /**
     * 查看报告按钮标识
     */
    private static final String VIEW_VERIFYREPORT = "donothing_viewverifyreport";
    /**
     * 审核按钮标识
     */
    private static final String AUDIT = "donothing_audit";
    /**
     * 反审核按钮标识
     */
    private static final String UNAUDIT = "donothing_unaudit";
    /**
     * 写入历史数据按钮标识
     */
    private static final String WRITEIN = "donothing_writein";
    /**
     * 反写入历史数据按钮标识
     */
    private static final String UNWRITEIN = "donothing_unwritein";
    /**
     * 反写入中算薪任务参数缓存key规则
     */
    private static String UNWRITE_PARAM_CALTASK = "unwrite_param_caltask_{0}";
    /**
     * 反写入中算薪任务的各批次临时表数据参数缓存key规则
     */
    private static String UNWRITE_PARAM_TEMPORARY_BATCH = "unwrite_param_temporary_batch_{0}_{1}";
    /**
     * 反写入单个中算任务的各批次临时表数据id参数缓存key规则
     */
    private static String UNWRITE_PARAM_TEMPORARYID = "unwrite_param_temporaryid_{0}_{1}";
    /**
     * 预处理和校验的操作类型
     */
    private static final Set<String> OPERATIONTYPE_SET_DEALANDCHECK =
            ImmutableSetUtil.of(
                    "0",
                    "1");
    /**
     * 写入和反写入的操作类型
     */
    private static final Set<String> OPERATIONTYPE_SET_APPROVEANDWRITE =
            ImmutableSetUtil.of(
                    "2",
                    "3");

    /**
     * Permission is checked before anything else, so a denied user never reaches the status checks
     * or background work. Audit and unaudit are only prechecked while the batch operation is still
     * pending, because batchOpCompleted yields null once the platform marks the batch as done.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // 获取上个界面带过来的值
        Long importTaskId = (Long) this.getView().getFormShowParameter().getCustomParam("importTaskId");
        // The creator arrives as a String and is parsed to a long only for preprocessing; if the
        // parameter is absent, Long.parseLong throws NumberFormatException.
        String creatorId = (String) this.getView().getFormShowParameter().getCustomParam("creator");
        FormOperate formOperate = (FormOperate) args.getSource();
        String opKey = formOperate.getOperateKey();
        //校验操作按钮权限
        if (!this.checkHaveButtonPerm(opKey)) {
            // Cancelling here stops the platform operation; checkHaveButtonPerm has already shown
            // the error.
            args.setCancel(true);
            return;
        }
        // Computed for every key but only read by the audit and unaudit branches; null means the
        // batch has already completed.
        OperateOption operateOption = this.batchOpCompleted(formOperate);
        switch (opKey) {
            case DONOTHING_IMPORT:
                //导入
                this.opeanImportStartPage();
                break;
            case DONOTHING_DATAPREDEAL:
                //数据预处理
                Long migrationtplId = (Long) this.getView().getFormShowParameter().getCustomParam("migrationtplId");
                // migrationtplId is read only here because it only selects the one-period
                // multi-time-slot flag for the preprocessing tasks.
                this.preDealData(importTaskId, args, Long.parseLong(creatorId), migrationtplId);
                break;
            case DONOTHING_CHECK:
                //执行校验
                this.checkData(importTaskId, args);
                break;
            // A closed task, or one with a verify record still in status "1", blocks deletion;
            // either check shows its own message.
            case "delete":
                if (this.checkTaskStatus(false, true)) {
                    //已关闭状态下不允许删除导入任务
                    args.setCancel(true);
                } else if (this.checkIsRunning(importTaskId)) {
                    args.setCancel(true);
                }
                break;
            case VIEW_VERIFYREPORT:
                //查看报告
                if (this.checkTaskStatus(false, true)) {
                    // checkTaskStatus has already shown the closed-task error, so the report
                    // simply is not opened.
                    return;
                }
                this.openVerifyReportView();
                break;
            // "3" is the data status that rows must currently hold to be audited; the check passes
            // if at least one selected row has it.
            case AUDIT:
                if (operateOption != null) {
                    //批量操作未完成时，校验选中数据是否可审核
                    boolean result = this.checkUpdateStatusData(this.getSelectedDataIdList(), "3");
                    if (!result) {
                        args.setCancel(true);
                    }
                }
                break;
            // Unaudit uses data status "4" as the required current status of at least one selected
            // row.
            case UNAUDIT:
                if (operateOption != null) {
                    //批量操作未完成时，校验选中数据是否可反审核
                    boolean result = this.checkUpdateStatusData(this.getSelectedDataIdList(), "4");
                    if (!result) {
                        args.setCancel(true);
                    }
                }
                break;
            case WRITEIN:
                //写入历史数据
                this.writeIn(importTaskId);
                // Write-in runs entirely through the background task and the hscs service, so the
                // platform operation is always cancelled, even when writeIn succeeds.
                args.setCancel(true);
                break;
            case UNWRITEIN:
                //反写入历史数据
                this.unWriteIn(importTaskId, this.getSelectedDataIdList());
                // As with write-in, reverse write-in is always cancelled here whatever unWriteIn
                // did.
                args.setCancel(true);
                break;
            default:
                break;
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        // Runs after the platform has executed the operation. Only audit and unaudit add a success
        // tip and a refresh, because write-in and reverse write-in never reach this point.
        super.afterDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String opKey = formOperate.getOperateKey();
        if (AUDIT.equals(opKey)) {
            this.getView().showSuccessNotification(ResManager.loadKDString("审核成功。", "ImportTaskGuideOpereateBillList_31", "swc-hsas-formplugin", new Object[0]));
            this.getView().invokeOperation("refresh");
        } else if (UNAUDIT.equals(opKey)) {
            this.getView().showSuccessNotification(ResManager.loadKDString("反审核成功。", "ImportTaskGuideOpereateBillList_32", "swc-hsas-formplugin", new Object[0]));
            this.getView().invokeOperation("refresh");
        }
    }

    /**
     * 执行校验
     *
     * @param importTaskId
     * @param args
     */
    private void checkData(Long importTaskId, BeforeDoOperationEventArgs args) {
        // Unlike the other failure paths, a closed or busy task returns here without cancelling
        // args; checkTaskStatus has already shown the message.
        if (this.checkTaskStatus(true, true)) {
            return;
        }
        // 检查任务是否在运行
        if (this.checkIsRunning(importTaskId)) {
            args.setCancel(true);
            return;
        }
        // Only rows in data status "1" or "2" are counted, and this count becomes the total shown
        // on the progress board.
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_temporarydata");
        QFilter filter = new QFilter("importtask.id", "=", importTaskId);
        filter.and("datastatus", "in", Arrays.asList(
                "1",
                "2"));
        // Example: 500 rows for the task with 300 in status "1" and 20 in "2" gives count = 320. A
        // count of 0 cancels the operation with an error.
        int count = helper.count(new QFilter[]{filter});
        if (count == 0) {
            args.setCancel(true);
            this.getView().showErrorNotification(ResManager.loadKDString("所有数据的数据状态都不是已预处理状态，无法进行执行校验。", "ImportTaskGuideOpereateBillList_6", "swc-hsas-formplugin", new Object[0]));
            return;
        }
        // Captured before the verify record is saved so that the record's start time comes before
        // the background task's own start time string.
        Date startTime = new Date();
        // Forwarded unchanged to the hscs hisDataCheck call as its third argument.
        String writeTaskType = (String) this.getView().getFormShowParameter().getCustomParam("writetasktype");
        //保存验证记录数据
        Long verifyRecordId = this.saveVerifyRecord(count, importTaskId, startTime,
                "1",
                "4");
        //3.提交后台任务，返回任务id并缓存
        Map<String, Object> params = new HashMap<>(16);
        // By now saveVerifyRecord has stored a record with operation type "1" and status "1" and
        // moved the task to status "4". This is what makes checkIsRunning and checkTaskStatus
        // refuse a second run.
        String name = ResManager.loadKDString("历史数据迁移任务执行校验-%s", "ImportTaskGuideOpereateBillList_3", "swc-hsas-formplugin", new Object[0]);
        String importTaskName = (String) this.getView().getFormShowParameter().getCustomParam("importTaskName");
        // Locale.ROOT keeps the %s substitution independent of the user's locale; the task name is
        // filled into the localized title.
        name = String.format(Locale.ROOT, name, importTaskName);
        params.put("importTaskId", importTaskId);
        params.put("verifyId", String.valueOf(verifyRecordId));
        params.put("totalCount", count);
        params.put("startTime", SWCDateTimeUtils.format(new Date(), "yyyy-MM-dd HH:mm:ss"));
        params.put("progressType", "4");
        // The background task is tied to this page id and carries the same verifyId, totalCount
        // and progressType ("4") as the progress form opened below.
        String bgTaskId = HRBackgroundTaskHelper.getInstance().createBaskgroundTask(
                "swc_hsas_importtaskguide_datacheck", name, true, this.getView().getPageId(), params);
        // The cache key embeds the verify record id; keep this pattern identical in all four
        // methods that write it, since the id is the only link between the verify record and the
        // background task.
        ISWCAppCache appCache = SWCAppCache.get(String.format(Locale.ROOT, "bggroud_taskid_%s", verifyRecordId));
        appCache.put("bgTaskId", bgTaskId);
        //4.调用Hscs的接口方法  入参（本次启动任务id，历史数据迁移任务id，写入类型）
        SWCMServiceUtils.invokeSWCService("hscs", "IImportTaskService", "hisDataCheck", new Object[]{verifyRecordId, importTaskId, writeTaskType});
        //5.打开执行进度界面，参数（总记录数，导入任务id，进度类型，关闭回调标识，标题，验证记录id）
        String caption = ResManager.loadKDString("数据校验", "ImportTaskGuideOpereateBillList_18", "swc-hsas-formplugin", new Object[0]);
        // The close callback "checkprogress" makes closedCallBack refresh the list when the board
        // is closed.
        this.openProgressPage(count, importTaskId, "4", "checkprogress", caption, verifyRecordId.toString());
    }

    /**
     * 检查是否在运行
     *
     * @param importTaskId 任务id
     * @return true-是 false-否
     */
    private boolean checkIsRunning(Long importTaskId) {
        // The task counts as busy while any of its verify records still has status "1", the status
        // saveVerifyRecord gives every new record. Returns false when there are none.
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_verifyrecord");
        QFilter filter = new QFilter("importtask", "=", importTaskId);
        filter.and("status", "=", "1");
        DynamicObjectCollection verifyRecords = helper.queryOriginalCollection("operationtype", new QFilter[]{filter});
        if (CollectionUtils.isEmpty(verifyRecords)) {
            return false;
        }
        String msg;
        // Only the first matching record is inspected. Its operation type picks the message: "1"
        // gives validation, "0" preprocessing, "3" reverse write, and any other value write. These
        // are the same codes the four actions pass to saveVerifyRecord.
        String operationType = verifyRecords.get(0).getString("operationtype");
        if (SWCStringUtils.equals(operationType, "1")) {
            msg = ResManager.loadKDString("当前任务后台执行校验中，请稍后再试。", "ImportTaskGuideOpereateBillList_13", "swc-hsas-formplugin", new Object[0]);
        } else if (SWCStringUtils.equals(operationType, "0")) {
            msg = ResManager.loadKDString("当前任务后台执行预处理中，请稍后再试。", "ImportTaskGuideOpereateBillList_14", "swc-hsas-formplugin", new Object[0]);
        } else if (SWCStringUtils.equals(operationType, "3")) {
            msg = ResManager.loadKDString("当前任务后台执行反写中，请稍后再试。", "ImportTaskGuideOpereateBillList_15", "swc-hsas-formplugin", new Object[0]);
        } else {
            msg = ResManager.loadKDString("当前任务后台执行写入中，请稍后再试。", "ImportTaskGuideOpereateBillList_16", "swc-hsas-formplugin", new Object[0]);
        }
        this.getView().showTipNotification(msg);
        return true;
    }

    /**
     * 保存验证记录信息
     *
     * @param totalCount    执行记录数
     * @param importTaskId  导入任务ID
     * @param startTime     开始执行时间
     * @param operationType 操作类型
     * @param taskStatus    导入任务要更新为的状态
     */
    private Long saveVerifyRecord(int totalCount, Long importTaskId, Date startTime,
                                  String operationType, String taskStatus) {
        // Creates the verify record that marks one run of an action and moves the import task to
        // taskStatus, both in their own transaction. The returned id keys the caches, the
        // background task parameters and the progress form.
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_verifyrecord");
        DynamicObject obj = helper.generateEmptyDynamicObject();
        // The id is allocated up front so it can be returned and used for cache keys before the
        // record is committed.
        Long verifyRecordId = DB.genLongId("t_hsas_verifyrecord");
        obj.set("id", verifyRecordId);
        obj.set("reportnum", CalHelper.getReportNum());
        obj.set("importtask", importTaskId);
        obj.set("totalcount", totalCount);
        obj.set("starttime", startTime);
        // Status "1" is the value checkIsRunning treats as still running.
        obj.set("status", "1");
        obj.set("creator", RequestContext.get().getCurrUserId());
        obj.set("createtime", new Date());
        obj.set("modifier", RequestContext.get().getCurrUserId());
        obj.set("modifytime", new Date());
        obj.set("operationtype", operationType);
        // requiresNew commits the record and the status change separately from any surrounding
        // transaction, so other requests see the task as busy right away.
        TXHandle txHandle = TX.requiresNew();
        try {
            helper.saveOne(obj);
            // The status update shares the transaction, so if either step fails both are rolled
            // back.
            ImportTaskUtils.updateImportTaskStatus(importTaskId, taskStatus);
        } catch (Exception e) {
            ImportTaskGuideOpereateBillList.logger.error("save error,", e);
            txHandle.markRollback();
            // The caller receives a business exception that carries the full stack trace as its
            // message, so the action stops before any background task is created.
            throw new KDBizException(ExceptionUtils.getFullStackTrace(e));
        } finally {
            txHandle.close();
        }
        return verifyRecordId;
    }

    /**
     * 数据预处理
     *
     * @param importTaskId 导入任务ID
     * @param args         操作事件参数
     * @param creatorId    创建者ID
     */
    private void preDealData(Long importTaskId, BeforeDoOperationEventArgs args, Long creatorId,
                             Long migrationtplId) {
        // Same guard order as checkData: a closed or busy task status first, then a still-running
        // verify record.
        if (this.checkTaskStatus(true, true)) {
            return;
        }
        // 检查任务是否在运行
        if (this.checkIsRunning(importTaskId)) {
            args.setCancel(true);
            return;
        }
        // 检查是否有满足条件数据
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_temporarydata");
        // Only ids are fetched; the worker tasks load the rows themselves from these ids.
        String fields = "id";
        QFilter filter = new QFilter("importtask", "=", importTaskId);
        // Only rows in data status "0" are eligible for preprocessing.
        filter.and("datastatus", "=", "0");
        //按薪资核算组、薪资场景、期间类型、期间名称（降序）排序
        DynamicObjectCollection temporaryDatas = helper.queryOriginalCollection(fields, new QFilter[]{filter}, "payrollgroup,payrollscene,periodtypename,periodname desc");
        // An empty result cancels the operation and shows an error instead of starting empty work.
        if (temporaryDatas.size() == 0) {
            args.setCancel(true);
            this.getView().showErrorNotification(ResManager.loadKDString("所有数据的数据状态都不是已导入状态，无法进行数据预处理。", "ImportTaskGuideOpereateBillList_0", "swc-hsas-formplugin", new Object[0]));
            return;
        }
        // Reuses the same helper for a different entity. The default employee group's name is
        // passed to every worker task, so its record is read only once here.
        helper.setEntityName("hbss_empgroup");
        DynamicObject empObj = helper.queryOriginalOne("id,name", ImportTaskConstants.DEFAULT_EMPGROUPID);
        String writeTaskType = (String) this.getView().getFormShowParameter().getCustomParam("writetasktype");
        // The id list keeps the query's sort order, so each batch holds neighbouring rows of the
        // same payroll group, scene and period.
        List<Long> idList = temporaryDatas.stream().map((obj) -> obj.getLong("id")).collect(Collectors.toList());
        //保存验证记录数据
        Long verifyRecordId = this.saveVerifyRecord(temporaryDatas.size(), importTaskId, new Date(),
                "0",
                "3");
        // Sets status "3" again after saveVerifyRecord has already set it inside its own
        // transaction.
        ImportTaskUtils.updateImportTaskStatus(importTaskId, "3");
        //3.提交后台任务，返回任务id并缓存
        Map<String, Object> params = new HashMap<>(16);
        String name = ResManager.loadKDString("历史数据迁移任务数据预处理-%s", "ImportTaskGuideOpereateBillList_4", "swc-hsas-formplugin", new Object[0]);
        String importTaskName = (String) this.getView().getFormShowParameter().getCustomParam("importTaskName");
        name = String.format(Locale.ROOT, name, importTaskName);
        params.put("importTaskId", importTaskId);
        params.put("verifyId", String.valueOf(verifyRecordId));
        params.put("totalCount", temporaryDatas.size());
        params.put("startTime", SWCDateTimeUtils.format(new Date(), "yyyy-MM-dd HH:mm:ss"));
        params.put("progressType", "3");
        // Progress type "3" ties this background task to the preprocessing board opened at the end
        // of this method.
        String bgTaskId = HRBackgroundTaskHelper.getInstance().createBaskgroundTask(
                "swc_hsas_importtaskguide_predeal", name, true, this.getView().getPageId(), params);
        ISWCAppCache appCache = SWCAppCache.get(String.format(Locale.ROOT, "bggroud_taskid_%s", verifyRecordId));
        appCache.put("bgTaskId", bgTaskId);
        // A missing template yields false, so preprocessing then runs without the one-period
        // multi-time-slot handling.
        boolean isMulTimeOnePeriod = getMulTimeOnePeriodValue(migrationtplId);
        //「有效性预处理」1000一批，多线程进行预处理
        List<List<Long>> splitIdList = SWCListUtils.split(idList, 1000);
        for (List<Long> tempIdList : splitIdList) {
            // Submission is asynchronous; this method does not wait. Each task receives the
            // current RequestContext, the verify record id and the shared template flag so its
            // work can be tied back to this run.
            SWCThreadPoolFactory.getHisdataIntegrateThreadpool().submit(
                    new DataPreDealTask(tempIdList, creatorId,
                            RequestContext.get(), importTaskId, verifyRecordId, writeTaskType,
                            empObj.getString("name"), isMulTimeOnePeriod));
        }
        //4.打开执行进度界面，参数（总记录数，导入任务id，进度类型，关闭回调标识，标题，验证记录id）
        String caption = ResManager.loadKDString("数据预处理看板", "ImportTaskGuideOpereateBillList_17", "swc-hsas-formplugin", new Object[0]);
        // Opened right after submission; the board's close callback "dataPreDeal" only refreshes
        // the list.
        this.openProgressPage(temporaryDatas.size(), importTaskId, "3", "dataPreDeal", caption, String.valueOf(verifyRecordId));
    }

    /**
     * 根据方案历史数据迁移模板ID，获取是否启用一期多时段
     *
     * @param migrationtplId
     * @return
     */
    private boolean getMulTimeOnePeriodValue(Long migrationtplId) {
        // Reads the single flag field of the migration template by primary key.
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_migrationtpl");
        DynamicObject tplData = helper.queryOriginalOne("id,ismultimeoneperiod", migrationtplId);
        // Returns false when the template id matches no record.
        if (tplData == null) {
            return false;
        } else {
            return tplData.getBoolean("ismultimeoneperiod");
        }
    }

    /**
     * 打开导入页面
     */
    private void opeanImportStartPage() {
        // Only a closed task blocks import; a busy task does not, because checkIsRunning is false
        // here.
        if (this.checkTaskStatus(false, true)) {
            return;
        }
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setShowTitle(false);
        formShowParameter.setFormId("hsas_taskguideimport");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        // Passes the list's own context parameters through unchanged so that the import form works
        // on the same task, template, write type and organization.
        formShowParameter.setCustomParam("importTaskName", this.getView().getFormShowParameter().getCustomParam("importTaskName"));
        formShowParameter.setCustomParam("migrationtplId", this.getView().getFormShowParameter().getCustomParam("migrationtplId"));
        formShowParameter.setCustomParam("importTaskId", this.getView().getFormShowParameter().getCustomParam("importTaskId"));
        formShowParameter.setCustomParam("writetasktype", this.getView().getFormShowParameter().getCustomParam("writetasktype"));
        formShowParameter.setCustomParam("orgId", this.getView().getFormShowParameter().getCustomParam("orgId"));
        // The import form's return map is handled in closedCallBack under IMPORTDATA.
        formShowParameter.setCloseCallBack(new CloseCallBack(this, IMPORTDATA));
        this.getView().showForm(formShowParameter);
    }

    /**
     * 校验当前操作是否有按钮权限
     *
     * @param operateKey
     * @return
     */
    private boolean checkHaveButtonPerm(String operateKey) {
        // Returns true for any key not listed, so operations such as refresh are never blocked.
        // Each listed key maps to one permission item on hsas_importtask, checked against the app
        // id returned by getCheckRightAppId.
        boolean flag = true;
        switch (operateKey) {
            case DONOTHING_IMPORT:
                //导入
                if (!SWCPermissionServiceHelper.hasPerm(this.getCheckRightAppId("/UHMBBGZQ65X"), "hsas_importtask",
                        "2PAWH9DYXXLZ")) {
                    // The error is shown here, so beforeDoOperation only needs to cancel.
                    this.getView().showErrorNotification(ResManager.loadKDString("无“历史数据迁移任务”的“导入”权限，请联系管理员。", "ImportTaskGuideOpereateBillList_1", "swc-hsas-formplugin", new Object[0]));
                    flag = false;
                }
                break;
            // Delete is checked against its own permission item on the same entity and app.
            case "delete":
                //删除
                if (!SWCPermissionServiceHelper.hasPerm(this.getCheckRightAppId("/UHMBBGZQ65X"), "hsas_importtask", "4715e1f1000000ac")) {
                    this.getView().showErrorNotification(ResManager.loadKDString("无“历史数据迁移任务”的“删除”权限，请联系管理员。",
                            "ImportTaskGuideOpereateBillList_2", "swc-hsas-formplugin", new Object[0]));
                    flag = false;
                }
                break;
            case DONOTHING_DATAPREDEAL:
                //数据预处理
                if (!SWCPermissionServiceHelper.hasPerm(this.getCheckRightAppId("/UHMBBGZQ65X"), "hsas_importtask", "2PAWI4KR1R18")) {
                    this.getView().showErrorNotification(ResManager.loadKDString("无“历史数据迁移任务”的“数据预处理”权限，请联系管理员。", "ImportTaskGuideOpereateBillList_21", "swc-hsas-formplugin", new Object[0]));
                    flag = false;
                }
                break;
            case DONOTHING_CHECK:
                //执行校验
                if (!SWCPermissionServiceHelper.hasPerm(this.getCheckRightAppId("/UHMBBGZQ65X"), "hsas_importtask", "2PAWOQ7PIDRD")) {
                    this.getView().showErrorNotification(ResManager.loadKDString("无“历史数据迁移任务”的“执行校验”权限，请联系管理员。", "ImportTaskGuideOpereateBillList_22", "swc-hsas-formplugin", new Object[0]));
                    flag = false;
                }
                break;
            case VIEW_VERIFYREPORT:
                //查看报告
                if (!SWCPermissionServiceHelper.hasPerm(this.getCheckRightAppId("/UHMBBGZQ65X"), "hsas_importtask", "2PAWR=M+=PVS")) {
                    this.getView().showErrorNotification(ResManager.loadKDString("无“历史数据迁移任务”的“查看报告”权限，请联系管理员。", "ImportTaskGuideOpereateBillList_23", "swc-hsas-formplugin", new Object[0]));
                    flag = false;
                }
                break;
            case WRITEIN:
                //写入历史数据
                if (!SWCPermissionServiceHelper.hasPerm(this.getCheckRightAppId("/UHMBBGZQ65X"), "hsas_importtask", "2PAWPH3B1PUM")) {
                    this.getView().showErrorNotification(ResManager.loadKDString("无“历史数据迁移任务”的“写入历史数据”权限，请联系管理员。", "ImportTaskGuideOpereateBillList_24", "swc-hsas-formplugin", new Object[0]));
                    flag = false;
                }
                break;
            case UNWRITEIN:
                //反写入历史数据
                if (!SWCPermissionServiceHelper.hasPerm(this.getCheckRightAppId("/UHMBBGZQ65X"), "hsas_importtask", "2PAWQHQVKI08")) {
                    this.getView().showErrorNotification(ResManager.loadKDString("无“历史数据迁移任务”的“反写入历史数据”权限，请联系管理员。", "ImportTaskGuideOpereateBillList_25", "swc-hsas-formplugin", new Object[0]));
                    flag = false;
                }
                break;
            case AUDIT:
                //审核
                if (!SWCPermissionServiceHelper.hasPerm(this.getCheckRightAppId("/UHMBBGZQ65X"), "hsas_importtask", "47162f66000000ac")) {
                    this.getView().showErrorNotification(ResManager.loadKDString("无“历史数据迁移任务”的“审核”权限，请联系管理员。", "ImportTaskGuideOpereateBillList_26", "swc-hsas-formplugin", new Object[0]));
                    flag = false;
                }
                break;
            case UNAUDIT:
                //反审核
                if (!SWCPermissionServiceHelper.hasPerm(this.getCheckRightAppId("/UHMBBGZQ65X"), "hsas_importtask", "47165e8e000000ac")) {
                    this.getView().showErrorNotification(ResManager.loadKDString("无“历史数据迁移任务”的“反审核”权限，请联系管理员。", "ImportTaskGuideOpereateBillList_27", "swc-hsas-formplugin", new Object[0]));
                    flag = false;
                }
                break;
            // Keys not handled here, such as audit results or refresh, pass the permission check.
            default:
                break;
        }
        // At most one case runs, so flag turns false only for the requested operation.
        return flag;
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        // The parent handling runs first, then the action id chooses between chaining a follow-up
        // form and refreshing the list.
        super.closedCallBack(event);
        String actionId = event.getActionId();
        // When the import form closes, it is expected to return a map with isOk, totalCount,
        // importTaskId and cacheKey.
        if (IMPORTDATA.equals(actionId)) {
            //校验导入是否完成，完成后显示导入进度看板
            @SuppressWarnings("unchecked") Map<String, Object> returnData = (Map<String, Object>) event.getReturnData();
            // A null return means the import form was closed without a result, so nothing further
            // opens.
            if (returnData == null) {
                return;
            }
            // isOk must be present as a Boolean; when it is false nothing opens and the list is
            // left as it is.
            if ((Boolean) returnData.get("isOk")) {
                //打开导入进度看板
                int totalCount = Integer.parseInt(returnData.get("totalCount").toString());
                Long importTaskId = (Long) returnData.get("importTaskId");
                String cacheKey = (String) returnData.get("cacheKey");
                String caption = ResManager.loadKDString("导入看板", "ImportTaskGuideOpereateBillList_33", "swc-hsas-formplugin", new Object[0]);
                // Progress type "22" is the import board. Here the cacheKey takes the verifyId
                // slot, and closing the board comes back as IMPORTINGDATA.
                this.openProgressPage(totalCount, importTaskId, "22", IMPORTINGDATA, caption, cacheKey);
            }
        } else if (IMPORTINGDATA.equals(actionId)) {
            // The import board's return map, if any, holds the success and failure counts for the
            // result form.
            @SuppressWarnings("unchecked") Map<String, Object> dataMap = (Map<String, Object>) event.getReturnData();
            // With no result data the list is just refreshed; otherwise the result form opens, and
            // its own close triggers the refresh.
            if (dataMap == null || dataMap.isEmpty()) {
                this.getView().invokeOperation("refresh");
            } else {
                // The refresh is deferred until the result form closes with "importErrorData".
                this.openImportingView(dataMap);
            }
        } else if (CHECKPROGRESS.equals(actionId) || DATAPREDEAL.equals(actionId)
                || "importErrorData".equals(actionId) || WRITEIN.equals(actionId)
                || UNWRITEIN.equals(actionId)) {
            //校验、预处理、导入错误报告、写入、反写入完成后，刷新列表
            this.getView().invokeOperation("refresh");
        }
    }

    /**
     * 打开导入错误报告
     *
     * @param dataMap
     */
    private void openImportingView(Map<String, Object> dataMap) {
        // Copies the import board's result into a modal form; the keys successCout and failCout
        // are read back by that form under exactly these spellings.
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("hsas_taskguideimportret");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCustomParam("importTaskId", dataMap.get("importTaskId"));
        // The values are passed through as given, with no null check, so missing counts reach the
        // form as null.
        formShowParameter.setCustomParam("successCout", dataMap.get("successCout"));
        formShowParameter.setCustomParam("failCout", dataMap.get("failCout"));
        formShowParameter.setCustomParam("cacheKey", dataMap.get("cacheKey"));
        // 打开错误导入报告后点击退出刷新列表页面
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "importErrorData"));
        this.getView().showForm(formShowParameter);
    }

    /**
     * 查看报告
     */
    private void openVerifyReportView() {
        // Shows the verify records of this import task as a list, newest start time first.
        ListShowParameter show = new ListShowParameter();
        show.setFormId("bos_list");
        show.setBillFormId("hsas_verifyrecord");
        // Opens in a new main tab instead of a modal, so the user can keep working in this list.
        show.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        Long importTaskId = (Long) this.getView().getFormShowParameter().getCustomParam("importTaskId");
        show.setCustomParam("importTaskId", importTaskId);
        QFilter filter = new QFilter("importtask.id", "=", importTaskId);
        List<QFilter> filters = new ArrayList<>(1);
        filters.add(filter);
        // tabKey selects which operation types are shown: "dealandcheck" keeps types "0" and "1",
        // and "approveandwrite" keeps "2" and "3".
        String tabKey = (String) this.getView().getFormShowParameter().getCustomParam("tabKey");
        QFilter operationTypeFilter = null;
        // Any other tabKey value adds no operation-type filter, so all verify records of the task
        // are listed.
        switch (tabKey) {
            case "dealandcheck":
                operationTypeFilter = new QFilter("operationtype", "in", OPERATIONTYPE_SET_DEALANDCHECK);
                break;
            case "approveandwrite":
                operationTypeFilter = new QFilter("operationtype", "in", OPERATIONTYPE_SET_APPROVEANDWRITE);
                break;
            default:
                break;
        }
        // The task filter always applies; the type filter is added only when tabKey matched.
        if (operationTypeFilter != null) {
            filters.add(operationTypeFilter);
        }
        // The sort "starttime desc" puts the latest run at the top.
        show.setListFilterParameter(new ListFilterParameter(filters, "starttime desc"));
        // Appending the import task id gives each task its own report page, so reports of
        // different tasks do not replace one another.
        show.setPageId(this.getView().getPageId() + "_" + importTaskId);
        this.getView().showForm(show);
    }

    /**
     * 获取选中行数据ID合集
     */
    private List<Long> getSelectedDataIdList() {
        // This plugin is only attached to a list, so the view is cast to ListView to read its
        // selection.
        ListView listView = (ListView) this.getView();
        ListSelectedRowCollection listSelectedData = listView.getSelectedRows();
        // Each primary key is cast to Long; the result keeps selection order and may be empty.
        List<Long> selectedIdList = listSelectedData.stream()
                .map(selectData -> (Long) selectData.getPrimaryKeyValue())
                .collect(Collectors.toList());
        return selectedIdList;
    }

    /**
     * 检查已选行是否满足修改数据状态的条件，存在满足条件的选中行即可提交
     *
     * @param selectedDataIdList 选中行数据id合集
     * @param fromStatus         选中行需处于的当前数据状态
     * @return true-有选中行满足修改状态
     */
    private boolean checkUpdateStatusData(List<Long> selectedDataIdList, String fromStatus) {
        // A closed or busy task fails the check before the selection is looked at.
        if (this.checkTaskStatus(true, true)) {
            return false;
        }
        // An empty selection gives a tip and false, which cancels the operation.
        if (CollectionUtils.isEmpty(selectedDataIdList)) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。",
                    "ImportTaskGuideOpereateBillList_10", "swc-hsas-formplugin", new Object[0]));
            return false;
        }
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_temporarydata");
        // Both conditions must hold: the row is among the selected ones and has exactly
        // fromStatus.
        QFilter filter = new QFilter("id", "in", selectedDataIdList);
        filter.and(new QFilter("datastatus", "=", fromStatus));
        // 只有当待处理数据中存在“当前数据状态”的数据才能提交
        boolean checkResult = helper.count(new QFilter[]{filter}) > 0;
        // The tip is tied to fromStatus: "4" gives the unaudit message and "3" the audit message;
        // any other value fails without a tip.
        if (!checkResult) {
            if (SWCStringUtils.equals(fromStatus, "4")) {
                //仅能反审核数据状态为已审核的数据。
                this.getView().showTipNotification(ResManager.loadKDString("仅能反审核数据状态为已审核的数据。",
                        "ImportTaskGuideOpereateBillList_28", "swc-hsas-formplugin", new Object[0]));
            } else if (SWCStringUtils.equals(fromStatus, "3")) {
                //仅能审核数据状态为校验成功的数据
                this.getView().showTipNotification(ResManager.loadKDString("仅能审核数据状态为校验成功的数据。",
                        "ImportTaskGuideOpereateBillList_29", "swc-hsas-formplugin", new Object[0]));
            }
        }
        return checkResult;
    }

    /**
     * 执行写入历史数据操作
     *
     * @param importTaskId
     */
    private void writeIn(Long importTaskId) {
        // Write-in works on the whole task, not on the selection. It needs every row to be either
        // waiting ("4") or already written ("5").
        if (this.checkTaskStatus(true, true)) {
            return;
        }
        // 检查任务是否在运行
        if (this.checkIsRunning(importTaskId)) {
            // checkIsRunning has already shown the busy message; beforeDoOperation cancels in any
            // case.
            return;
        }
        // 检查是否有满足条件数据
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_temporarydata");
        QFilter filter = new QFilter("importtask", "=", importTaskId);
        // Loads every temporary row of the task with its status, so the check below covers all
        // rows.
        DynamicObjectCollection temporaryDatas = helper.queryOriginalCollection("id,datastatus", new QFilter[]{filter});
        // A task without rows gives the "no data" tip.
        if (CollectionUtils.isEmpty(temporaryDatas)) {
            this.getView().showTipNotification(ResManager.loadKDString("暂无数据。",
                    "ImportTaskGuideOpereateBillList_30", "swc-hsas-formplugin", new Object[0]));
            return;
        }
        // Sized to the full row count, since at most every row can be eligible.
        List<Long> effectiveIdList = new ArrayList<>(temporaryDatas.size());
        String dataStatus;
        // Example: statuses "4", "5", "4" collect two ids and skip the written row; a status of
        // "2" anywhere stops the loop with an error and writes nothing.
        for (DynamicObject temporaryData : temporaryDatas) {
            dataStatus = temporaryData.getString("datastatus");
            if (SWCStringUtils.equals("4", dataStatus)) {
                effectiveIdList.add(temporaryData.getLong("id"));
            } else if (!SWCStringUtils.equals(dataStatus, "5")) {
                this.getView().showErrorNotification(ResManager.loadKDString("导入记录的数据状态均为“已审核”才可进行写入。", "ImportTaskGuideOpereateBillList_11", "swc-hsas-formplugin", new Object[0]));
                return;
            }
        }
        // Reached when every row is already written, so there is nothing left to write.
        if (CollectionUtils.isEmpty(effectiveIdList)) {
            this.getView().showTipNotification(ResManager.loadKDString("暂无数据。",
                    "ImportTaskGuideOpereateBillList_30", "swc-hsas-formplugin", new Object[0]));
            return;
        }
        // 保存验证记录数据
        Date startTime = new Date();
        helper.setEntityName("hsas_importtask");
        String preTaskStatus = helper.queryOriginalOne("taskstatus", new QFilter[]{new QFilter("id", "=", importTaskId)}).getString("taskstatus");
        // Operation type "2" with task status "5"; the count is the number of eligible rows, not
        // all rows.
        Long verifyRecordId = this.saveVerifyRecord(effectiveIdList.size(), importTaskId, startTime,
                "2",
                "5");
        // 3.提交后台任务，返回任务id并缓存
        Map<String, Object> params = new HashMap<>(16);
        String name = ResManager.loadKDString("历史数据迁移任务写入-%s", "ImportTaskGuideOpereateBillList_5", "swc-hsas-formplugin", new Object[0]);
        String importTaskName = (String) getView().getFormShowParameter().getCustomParam("importTaskName");
        name = String.format(Locale.ROOT, name, importTaskName);
        params.put("importTaskId", importTaskId);
        params.put("verifyId", String.valueOf(verifyRecordId));
        params.put("totalCount", effectiveIdList.size());
        params.put("startTime", SWCDateTimeUtils.format(new Date(), "yyyy-MM-dd HH:mm:ss"));
        params.put("progressType", "5");
        // Progress type "5" and this verify id link the background task to the write board opened
        // below.
        String bgTaskId = HRBackgroundTaskHelper.getInstance().createBaskgroundTask(
                "swc_hsas_importtaskguide_write", name, true, getView().getPageId(), params);
        ISWCAppCache bgAppCache = SWCAppCache.get(String.format(Locale.ROOT, "bggroud_taskid_%s", verifyRecordId));
        bgAppCache.put("bgTaskId", bgTaskId);
        // The cache setup and service call share a new transaction; if the remote call throws, it
        // is marked for rollback and the board is not opened.
        TXHandle txHandle = TX.requiresNew();
        boolean isFail = false;
        try {
            helper.setEntityName("hsas_importtask");
            //数据进度条缓存
            ISWCAppCache appCache = SWCAppCache.get(MessageFormat.format("dataWriteIn_progress_{0}", String.valueOf(verifyRecordId)));
            // 写入-设置写入数据总量
            appCache.put("totalCount", effectiveIdList.size());
            // Failure and success counters start at 0, and the board reads them under the
            // dataWriteIn_progress_ key for this verify id. String.valueOf keeps MessageFormat
            // from adding digit grouping, so 1234567 stays 1234567 and does not become 1,234,567.
            appCache.put("failCount", 0);
            appCache.put("successCount", 0);
            // 是否取消
            appCache.put("isCancel", false);
            //调用Hscs的接口方法  入参（历史数据迁移任务id，本次任务id）
            SWCMServiceUtils.invokeSWCService("hscs", "IImportTaskService", "writeIn", new Object[]{importTaskId, verifyRecordId});
        } catch (Exception exception) {
            // Logged with the stack trace, then reported to the user as a generic microservice
            // failure.
            logger.error("调用写入服务失败：", exception);
            // Only the work in this transaction is rolled back. The verify record and the task
            // status were committed earlier by saveVerifyRecord and are released after it closes.
            txHandle.markRollback();
            //提示用户调用微服务失败
            getView().showErrorNotification(ResManager.loadKDString("调用微服务失败，请联系相关人员处理。", "ImportTaskGuideOpereateBillList_12", "swc-hsas-formplugin", new Object[0]));
            isFail = true;
        } finally {
            txHandle.close();
        }
        if (isFail) {
            this.releaseFailedRun(importTaskId, verifyRecordId, preTaskStatus);
        }
        // The write board opens only when the hscs call returned without throwing; its close
        // callback refreshes the list.
        if (!isFail) {
            //5.打开写入进度看板
            String caption = ResManager.loadKDString("写入看板", "ImportTaskGuideOpereateBillList_19", "swc-hsas-formplugin", new Object[0]);
            // WRITEIN is reused as the close-callback id, so closedCallBack refreshes the list.
            this.openProgressPage(effectiveIdList.size(), importTaskId,
                    "5", WRITEIN, caption, String.valueOf(verifyRecordId));
        }
    }

    /**
     * 执行反写入历史数据操作
     *
     * @param importTaskId       导入任务ID
     * @param selectedDataIdList 选中行数据id
     */
    private void unWriteIn(Long importTaskId, List<Long> selectedDataIdList) {
        // Unlike write-in, reverse write-in works on the selected rows only, limited to this task.
        if (this.checkTaskStatus(true, true)) {
            return;
        }
        // 检查任务是否在运行
        if (this.checkIsRunning(importTaskId)) {
            return;
        }
        // 检查是否有满足条件数据
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_temporarydata");
        // Restricting to the task as well keeps selected ids of other tasks out of the run.
        QFilter filter = new QFilter("importtask", "=", importTaskId);
        filter.and(new QFilter("id", "in", selectedDataIdList));
        // Only rows in status "5" qualify; selected rows in any other status are ignored and not
        // reported.
        filter.and("datastatus", "=", "5");
        DynamicObjectCollection temporaryDatas = helper.queryOriginalCollection("id,datastatus,caltask.id", new QFilter[]{filter});
        // If none of the selected rows qualify, a tip is shown and nothing is saved.
        if (CollectionUtils.isEmpty(temporaryDatas)) {
            this.getView().showTipNotification(ResManager.loadKDString("仅能反写入数据状态为已写入的数据。",
                    "ImportTaskGuideOpereateBillList_37", "swc-hsas-formplugin", new Object[0]));
            return;
        }
        // The task status has to be read before saveVerifyRecord changes it to "6", so the
        // previous value is captured first.
        helper.setEntityName("hsas_importtask");
        DynamicObject importTask = helper.queryOriginalOne("taskstatus", new QFilter[]{new QFilter("id", "=", importTaskId)});
        // This earlier status is cached below under preTaskStatus so that it can be restored after
        // the reverse write.
        String preTaskStatus = importTask.getString("taskstatus");
        // 保存验证记录数据
        Date startTime = new Date();
        // Operation type "3" with task status "6"; checkIsRunning and checkTaskStatus report these
        // as a reverse write in progress.
        Long verifyRecordId = this.saveVerifyRecord(temporaryDatas.size(), importTaskId, startTime,
                "3",
                "6");
        // 3.提交后台任务，返回任务id并缓存
        Map<String, Object> params = new HashMap<>(16);
        String name = ResManager.loadKDString("历史数据迁移任务反写入-%s", "ImportTaskGuideOpereateBillList_34", "swc-hsas-formplugin", new Object[0]);
        String importTaskName = (String) getView().getFormShowParameter().getCustomParam("importTaskName");
        name = String.format(Locale.ROOT, name, importTaskName);
        params.put("importTaskId", importTaskId);
        params.put("verifyId", String.valueOf(verifyRecordId));
        params.put("totalCount", temporaryDatas.size());
        params.put("startTime", SWCDateTimeUtils.format(new Date(), "yyyy-MM-dd HH:mm:ss"));
        params.put("progressType", "6");
        String bgTaskId = HRBackgroundTaskHelper.getInstance().createBaskgroundTask(
                "swc_hsas_importtaskguide_unwrite", name, true, getView().getPageId(), params);
        ISWCAppCache bgAppCache = SWCAppCache.get(String.format(Locale.ROOT, "bggroud_taskid_%s", verifyRecordId));
        bgAppCache.put("bgTaskId", bgTaskId);
        // No transaction is opened here. On failure the task status is set back to the captured
        // previous status directly instead.
        boolean isFail = false;
        try {
            //数据进度条缓存
            ISWCAppCache appCache = SWCAppCache.get(MessageFormat.format("dataUnWriteIn_progress_{0}", String.valueOf(verifyRecordId)));
            // 反写入-设置反写入数据总量
            appCache.put("totalCount", temporaryDatas.size());
            // 是否取消
            appCache.put("isCancel", false);
            appCache.put("failCount", 0);
            appCache.put("successCount", 0);
            // Stored next to the counters in the same dataUnWriteIn_progress_ cache for this
            // verify id.
            appCache.put("preTaskStatus", preTaskStatus);
            // The row ids are handed over through the cache, grouped by calculation task, instead
            // of as service arguments; only the task and verify ids are passed to unWriteIn.
            cacheUnWriteParam(appCache, verifyRecordId, temporaryDatas);
            //调用Hscs的接口方法  入参（历史数据迁移任务id，本次任务id）
            SWCMServiceUtils.invokeSWCService("hscs", "IImportTaskService", "unWriteIn", new Object[]{importTaskId, verifyRecordId});
        } catch (Exception exception) {
            logger.error("调用反写服务失败：", exception);
            //提示用户调用微服务失败
            getView().showErrorNotification(ResManager.loadKDString("调用微服务失败，请联系相关人员处理。", "ImportTaskGuideOpereateBillList_12", "swc-hsas-formplugin", new Object[0]));
            isFail = true;
            // Restores the previous task status after a failed call and removes the verify record
            // saved above.
            this.releaseFailedRun(importTaskId, verifyRecordId, preTaskStatus);
        }
        // The reverse-write board opens only when both the caching and the remote call succeeded.
        if (!isFail) {
            //5.打开反写入进度看板
            String caption = ResManager.loadKDString("反写入看板", "ImportTaskGuideOpereateBillList_20", "swc-hsas-formplugin", new Object[0]);
            this.openProgressPage(temporaryDatas.size(), importTaskId,
                    "6", UNWRITEIN, caption, String.valueOf(verifyRecordId));
        }
    }

    private void releaseFailedRun(Long importTaskId, Long verifyRecordId, String preTaskStatus) {
        new SWCDataServiceHelper("hsas_verifyrecord").deleteByFilter(new QFilter[]{new QFilter("id", "=", verifyRecordId)});
        ImportTaskUtils.updateImportTaskStatus(importTaskId, preTaskStatus);
    }

    /**
     * 缓存反写入的参数信息
     *
     * @param appCache
     * @param verifyRecordId
     * @param temporaryDatas
     */
    private void cacheUnWriteParam(ISWCAppCache appCache, Long verifyRecordId,
                                   DynamicObjectCollection temporaryDatas) {
        // Groups the temporary row ids by their calculation task id, keyed by the task id.
        Map<Long, List<Long>> temporaryIdListMap = new HashMap<>(16);
        Set<Long> calTaskIdSet = new HashSet<>(16);
        // A null caltask.id value becomes a key like any other, as both HashSet and HashMap accept
        // null.
        for (DynamicObject temporaryData : temporaryDatas) {
            Long calTaskId = temporaryData.getLong("caltask.id");
            calTaskIdSet.add(calTaskId);
            Long temporaryId = temporaryData.getLong("id");
            // computeIfAbsent creates the list the first time a calculation task is seen and then
            // reuses it.
            List<Long> temporaryIdList = temporaryIdListMap.computeIfAbsent(calTaskId,
                    key -> new ArrayList<>(10));
            temporaryIdList.add(temporaryId);
        }
        try {
            // The set of calculation task ids is stored as JSON under the unwrite_param_caltask_
            // key for this verify id.
            appCache.put(MessageFormat.format(UNWRITE_PARAM_CALTASK, String.valueOf(verifyRecordId)),
                    JSONUtils.toString(calTaskIdSet));
            // batchIndex is shared across all calculation tasks and is not reset for each one, so
            // every batch key is unique within the verify record.
            int batchIndex = 0;
            for (Map.Entry<Long, List<Long>> entry : temporaryIdListMap.entrySet()) {
                Long calTaskId = entry.getKey();
                List<Long> temporaryIdList = entry.getValue();
                // Never true for lists built above, as each one holds at least one id.
                if (CollectionUtils.isEmpty(temporaryIdList)) {
                    continue;
                }
                // 每批10000条，按批次缓存临时表数据id
                int batchCount = temporaryIdList.size() / 10000 + 1;
                List<Integer> batchIndexList = new ArrayList<>(batchCount);
                int startIndex;
                int endIndex;
                for (int index = 0; index < batchCount; index++) {
                    startIndex = index * 10000;
                    endIndex = startIndex + 10000;
                    // Clamps the last batch to the list size so that subList never runs past the
                    // end.
                    if (endIndex > temporaryIdList.size()) {
                        endIndex = temporaryIdList.size();
                    }
                    // subList is a view of the original list; it is serialized right away, before
                    // the list can change.
                    List<Long> partIdList = temporaryIdList.subList(startIndex, endIndex);
                    batchIndexList.add(batchIndex);
                    // Each batch's ids go under unwrite_param_temporaryid_{verify}_{batch}.
                    // Example: with verify 100, task A holding 3 ids and task B holding 2, the
                    // batches are 100_0 for A and 100_1 for B, depending on HashMap iteration
                    // order.
                    appCache.put(MessageFormat.format(UNWRITE_PARAM_TEMPORARYID,
                                    String.valueOf(verifyRecordId), String.valueOf(batchIndex)),
                            JSONUtils.toString(partIdList));
                    batchIndex++;
                }
                // Records which global batch indices belong to this calculation task, under
                // unwrite_param_temporary_batch_{verify}_{task}, so a reader can go from task to
                // batches to ids.
                appCache.put(MessageFormat.format(UNWRITE_PARAM_TEMPORARY_BATCH,
                        String.valueOf(verifyRecordId), String.valueOf(calTaskId)), JSONUtils.toString(batchIndexList));
            }
        } catch (Exception exception) {
            logger.error("缓存反写参数信息失败", exception);
            // Rethrown as a business exception so unWriteIn's catch reports the failure and resets
            // the task status.
            throw new KDBizException(ExceptionUtils.getFullStackTrace(exception));
        }
    }

    /**
     * 打开进度看板
     *
     * @param totalCount     总记录数
     * @param importTaskId   本次任务id
     * @param progressType   进度类型
     * @param closeCalBackId 关闭回调标识
     * @param caption        标题
     * @param verifyId       返回缓存验证id
     */
    private void openProgressPage(int totalCount, Long importTaskId, String progressType,
                                  String closeCalBackId, String caption, String verifyId) {
        // One modal progress form serves every action; progressType tells it which kind of run to
        // show, and verifyId which cache or record to follow.
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("hsas_datacheckprogress");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCaption(caption);
        formShowParameter.setCustomParam("importTaskId", importTaskId);
        formShowParameter.setCustomParam("totalCount", totalCount);
        formShowParameter.setCustomParam("verifyId", verifyId);
        formShowParameter.setCustomParam("startTime", SWCDateTimeUtils.format(new Date(), "yyyy-MM-dd HH:mm:ss"));
        // The values passed in are "3" preprocessing, "4" validation, "5" write, "6" reverse write
        // and "22" import.
        formShowParameter.setCustomParam("progressType", progressType);
        // The callback id decides in closedCallBack whether a close refreshes the list or chains
        // the next form.
        formShowParameter.setCloseCallBack(new CloseCallBack(this, closeCalBackId));
        getView().showForm(formShowParameter);
    }

    /**
     * 检查任务执行情况
     *
     * @param checkIsRunning 是否校验运行中
     * @param checkIsClosed 是否校验已关闭
     * @return true-不满足条件 false-满足条件
     */
    private boolean checkTaskStatus(boolean checkIsRunning, boolean checkIsClosed) {
        //获取传参importTaskId
        Long importTaskId = (Long) this.getView().getFormShowParameter().getCustomParam("importTaskId");
        //找到传入导入任务id的任务状态，根据状态判断字符串
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_importtask");
        // Reads the task status fresh on every call, so a change made by another user or a
        // background task is seen.
        DynamicObject importTask = helper.queryOriginalOne("id,taskstatus", new QFilter[]{new QFilter("id", "=", importTaskId)});
        //赋值给taskstatus
        String taskStatus = importTask.getString("taskstatus");
        // msg stays null when the status matches no busy case, which lets the closed check run
        // next.
        String msg = null;
        // Busy statuses: "4" validation, "3" preprocessing, "6" reverse write, "5" write, "9"
        // clearing the intermediate table. These match the statuses the actions here set through
        // saveVerifyRecord.
        if (checkIsRunning) {
            if (SWCStringUtils.equals(taskStatus, "4")) {
                msg = ResManager.loadKDString("当前任务后台执行校验中，请稍后再试。", "ImportTaskGuideOpereateBillList_13", "swc-hsas-formplugin", new Object[0]);
            } else if (SWCStringUtils.equals(taskStatus, "3")) {
                msg = ResManager.loadKDString("当前任务后台执行预处理中，请稍后再试。", "ImportTaskGuideOpereateBillList_14", "swc-hsas-formplugin", new Object[0]);
            } else if (SWCStringUtils.equals(taskStatus, "6")) {
                msg = ResManager.loadKDString("当前任务后台执行反写中，请稍后再试。", "ImportTaskGuideOpereateBillList_15", "swc-hsas-formplugin", new Object[0]);
            } else if (SWCStringUtils.equals(taskStatus, "5")) {
                msg = ResManager.loadKDString("当前任务后台执行写入中，请稍后再试。", "ImportTaskGuideOpereateBillList_16", "swc-hsas-formplugin", new Object[0]);
            } else if (SWCStringUtils.equals(taskStatus, "9")) {
                msg = ResManager.loadKDString("当前任务后台执行清除中间表数据中，请稍后再试。", "ImportTaskGuideOpereateBillList_36", "swc-hsas-formplugin", new Object[0]);
            }
            // The busy check wins over the closed check, so only one message is shown.
            if (msg != null) {
                this.getView().showTipNotification(msg);
                return true;
            }
        }
        // Statuses "7" and "8" both count as closed and block the action with an error rather than
        // a tip.
        if (checkIsClosed) {
            // Any other status, including null, passes both checks.
            if (SWCStringUtils.equals(taskStatus, "7")
                    || SWCStringUtils.equals(taskStatus, "8")) {
                msg = ResManager.loadKDString("任务已关闭，无法操作。", "ImportTaskGuideOpereateBillList_35", "swc-hsas-formplugin", new Object[0]);
                this.getView().showErrorNotification(msg);
                return true;
            }
        }
        // false means the caller may go on with the action.
        return false;
    }

    /**
     * 校验批量操作是否已执行完成，已完成时返回null，否则返回操作选项
     *
     * @param formOperate
     * @return
     */
    private OperateOption batchOpCompleted(FormOperate formOperate) {
        // The platform sets batchop_completed once a batch operation has finished.
        OperateOption operateOption = formOperate.getOption();
        // tryGetVariableValue reports whether the variable exists; its value is not read.
        if (operateOption.tryGetVariableValue("batchop_completed", new RefObject<>())) {
            logger.info("operate batch execute completed");
            return null;
        }
        // Returning the option, not null, tells beforeDoOperation that the batch is still pending
        // and the audit precheck must run.
        return operateOption;
    }
}
