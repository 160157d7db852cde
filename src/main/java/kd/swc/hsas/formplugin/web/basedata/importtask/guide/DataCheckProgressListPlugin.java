/*
 * Shows a progress dialog for a long-running data step tied to one verify record (verifyId) and
 * one import task (importTaskId). The opener passes progressType, totalCount, startTime, verifyId
 * and importTaskId as custom parameters. afterBindData draws the total and the starting caption,
 * then starts the progress bar. Each bar tick lands in onProgress, which reads success and failure
 * counts from an app cache keyed by type and verifyId and refreshes the counts, percentage and
 * captions. The stop operation sets a page-cache flag and cancel flags, updates database status
 * and ends the background task. The minimize operation shows the background task and closes the
 * dialog.
 */
package kd.swc.hsas.formplugin.web.basedata.importtask.guide;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.text.ParseException;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.Html;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.api.TaskInfo;
import kd.hr.hbp.business.bgtask.HRBackgroundTaskHelper;
import kd.swc.hsas.business.importtaskguide.utils.ImportTaskUtils;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.formplugin.web.SWCDataBaseList;

import org.apache.commons.lang.exception.ExceptionUtils;

/**
 * 校验执行相关操作的进度表单
 */
public final class DataCheckProgressListPlugin extends SWCDataBaseList implements ProgresssListener {
    private static final Log logger = LogFactory.getLog(DataCheckProgressListPlugin.class);
    /*
     * 组件标识
     */
    public static final String CHECKPROGRESS = "checkprogress";
    /*
     * 停止校验按钮
     */
    public static final String DONOTHING_STOP = "donothing_stop";
    /*
     * 最小化按钮
     */
    public static final String DONOTHING_MINSIZE = "donothing_minsize";

    @Override
    public void initialize() {
        super.initialize();
        ProgressBar checkProgressBar = this.getControl(CHECKPROGRESS);
        // Registering this plugin as listener is what routes each bar tick into onProgress;
        // without it the bar runs but no counts or captions update.
        checkProgressBar.addProgressListener(this);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // The close button stays hidden while work runs; it is shown again only when progress
        // reaches 100 or the stop flag is seen.
        getView().setVisible(Boolean.FALSE, "btncancel");
        FormShowParameter parameter = this.getView().getFormShowParameter();
        // 进度操作类型
        String progressType = (String) parameter.getCustomParam("progressType");
        // 总记录数
        Integer totalCount = (Integer) parameter.getCustomParam("totalCount");
        // totalCount must be supplied by the opener as an Integer; it is also the denominator of
        // the percentage computed on every tick.
        Label totalLable = this.getControl("totallable");
        String totalText = MessageFormat.format(
                ResManager.loadKDString("记录总数：{0}条", "DataCheckProgressListPlugin_0", "swc-hsas-formplugin"),
                totalCount);
        totalLable.setText(totalText);
        Html opDescription = this.getControl("opdescription");
        StringBuilder opDesc = new StringBuilder();
        opDesc.append("<div><span style='font-size:12px'>");
        opDesc.append(getStartOpDescription(progressType));
        opDesc.append("</span></div>");
        opDescription.setConent(opDesc.toString());
        ProgressBar checkProgressBar = this.getControl(CHECKPROGRESS);
        // Starting the bar begins the periodic onProgress callbacks that poll the cache.
        checkProgressBar.start();
    }

    /**
     * Maps the progressType code to the caption shown while running; an unknown code yields an
     * empty caption. The codes 3, 4, 5, 6 and 22 are also switched on in the stop caption, end
     * caption, polling and stop operation, so a new code has to be added in all of them.
     */
    private String getStartOpDescription(String progressType) {
        String msg = "";
        switch (progressType) {
            case "4":
                msg = ResManager.loadKDString("数据执行校验中。", "DataCheckProgressListPlugin_1", "swc-hsas-formplugin");
                break;
            case "5":
                msg = ResManager.loadKDString("数据写入中...", "DataCheckProgressListPlugin_12", "swc-hsas-formplugin");
                break;
            case "3":
                msg = ResManager.loadKDString("数据预处理中...", "DataCheckProgressListPlugin_5", "swc-hsas-formplugin");
                break;
            case "6":
                msg = ResManager.loadKDString("数据反写中...", "DataCheckProgressListPlugin_13", "swc-hsas-formplugin");
                break;
            case "22":
                msg = ResManager.loadKDString("数据导入中...", "DataCheckProgressListPlugin_14", "swc-hsas-formplugin");
                break;
            default:
                break;
        }
        return msg;
    }

    /**
     * Caption shown in red once the run has been stopped; empty for an unknown code.
     */
    private String getStopOpDescription(String progressType) {
        String msg = "";
        switch (progressType) {
            case "4":
                msg = ResManager.loadKDString("本次执行校验已终止。", "DataCheckProgressListPlugin_3", "swc-hsas-formplugin");
                break;
            case "5":
                msg = ResManager.loadKDString("本次数据写入已终止。", "DataCheckProgressListPlugin_8", "swc-hsas-formplugin");
                break;
            case "3":
                msg = ResManager.loadKDString("本次数据预处理已终止。", "DataCheckProgressListPlugin_6", "swc-hsas-formplugin");
                break;
            case "6":
                msg = ResManager.loadKDString("本次数据反写入已终止。", "DataCheckProgressListPlugin_9", "swc-hsas-formplugin");
                break;
            case "22":
                msg = ResManager.loadKDString("数据导入已终止。", "DataCheckProgressListPlugin_15", "swc-hsas-formplugin");
                break;
            default:
                break;
        }
        return msg;
    }

    /**
     * Each end caption has a {0} placeholder filled with the elapsed-time text; for an unknown
     * code the empty pattern formats to an empty string.
     */
    private String getEndOpDescription(String progressType, String timeMsg) {
        String msg = "";
        switch (progressType) {
            case "4":
                msg = ResManager.loadKDString("本次执行校验已完成，共耗时{0}。", "DataCheckProgressListPlugin_2",
                        "swc-hsas-formplugin");
                break;
            case "5":
                msg = ResManager.loadKDString("本次数据写入已完成，共耗时{0}。", "DataCheckProgressListPlugin_10", "swc-hsas-formplugin");
                break;
            case "3":
                msg = ResManager.loadKDString("本次数据预处理已完成，共耗时{0}。", "DataCheckProgressListPlugin_7",
                        "swc-hsas-formplugin");
                break;
            case "6":
                msg = ResManager.loadKDString("本次数据反写入已完成，共耗时{0}。", "DataCheckProgressListPlugin_11", "swc-hsas-formplugin");
                break;
            case "22":
                msg = ResManager.loadKDString("本次导入已完成，共耗时{0}。", "DataCheckProgressListPlugin_16",
                        "swc-hsas-formplugin");
                break;
            default:
                break;
        }
        msg = MessageFormat.format(msg, timeMsg);
        return msg;
    }

    @Override
    public void onProgress(ProgressEvent evt) {
        Control control = (Control) evt.getSource();
        String progressKey = control.getKey();
        // 进度条
        if (CHECKPROGRESS.equals(progressKey)) {
            queryAndSetCheckProgress(evt);
        }
    }

    /**
     * 获取并设置校验进度.
     *
     * @param evt 进度事件
     */
    private void queryAndSetCheckProgress(ProgressEvent evt) {
        // Flag written as "false" only by the stop operation; it is null until then, so only an
        // explicit stop takes the stop branch at the end of this method.
        String startProgress = (String) this.getPageCache().get("cachekey_startpropgress");
        FormShowParameter parameter = this.getView().getFormShowParameter();
        // 进度条开始计算时间
        String startTime = (String) parameter.getCustomParam("startTime");
        // 进度操作类型
        String progressType = (String) parameter.getCustomParam("progressType");
        // 总记录数
        Integer totalCount = (Integer) parameter.getCustomParam("totalCount");
        // cache标识，数据核对记录id
        String verifyRecord = (String) parameter.getCustomParam("verifyId");
        // 导入任务id
        Long importTask = (Long) parameter.getCustomParam("importTaskId");
        Label calConsumeTimeLabel = (Label) this.getView().getControl("calconsumetime");
        Date time = null;
        try {
            // startTime must be a string in yyyy-MM-dd HH:mm:ss form; a parse failure is rethrown
            // as a business exception carrying the full stack trace.
            time = SWCDateTimeUtils.parseDate(startTime, "yyyy-MM-dd HH:mm:ss");
        } catch (ParseException e) {
            throw new KDBizException(ExceptionUtils.getFullStackTrace(e));
        }
        // Elapsed time from startTime to now is recomputed on every tick and reused in the
        // completion caption.
        String timeMsg = SWCDateTimeUtils.getConsumeTime(time);
        calConsumeTimeLabel.setText(timeMsg);
        Map<String, Integer> dataProgressMap = null;
        // 根据操作类型，获取对应校验进度信息
        switch (progressType) {
            // Each type reads its own cache name suffixed with verifyId; for example type 4 with
            // verifyId 1001 reads dataCheck_progress_1001, so counts appear only if the running
            // work writes them under that exact name.
            case "4":
                dataProgressMap = getProgressData(String.format(Locale.ROOT, "dataCheck_progress_%s", verifyRecord));
                break;
            case "3":
                dataProgressMap = getProgressData(String.format(Locale.ROOT, "datapredeal_cache_%s", verifyRecord));
                break;
            case "5":
                dataProgressMap = getProgressData(MessageFormat.format("dataWriteIn_progress_{0}", verifyRecord));
                break;
            case "6":
                dataProgressMap = getProgressData(MessageFormat.format("dataUnWriteIn_progress_{0}", verifyRecord));
                break;
            case "22":
                dataProgressMap = getProgressData(String.format(Locale.ROOT, "import_cache_%s", verifyRecord));
                break;
            default:
                // Unknown types get an empty map, so both counts fall back to zero below.
                dataProgressMap = new HashMap<String, Integer>(0);
                break;
        }

        Integer succCount = 0;
        Integer failCount = 0;
        // getProgressData never returns null and already turns missing counts into 0, so this
        // guard only matters for the empty default map.
        if (dataProgressMap != null) {
            succCount =
                    dataProgressMap.get("successCount") == null ? 0 : dataProgressMap.get("successCount");
            failCount = dataProgressMap.get("failCount") == null ? 0 : dataProgressMap.get("failCount");
        }

        Label checkSuccLabel = this.getView().getControl("checksucccount");
        Label checkFailLabel = this.getView().getControl("checkfailcount");
        Label checkPendingLabel = this.getView().getControl("checktodocount");
        Html calhtml = this.getView().getControl("htmlap_checkstatus");
        // Processed is success plus failure and pending is total minus processed; for example
        // total 200 with 120 succeeded and 30 failed gives processed 150 and pending 50.
        BigDecimal caledCount = new BigDecimal(succCount.toString()).add(new BigDecimal(failCount.toString()));
        BigDecimal checkCount = new BigDecimal(totalCount.toString());
        BigDecimal pendingCount = checkCount.subtract(caledCount);
        // 设置成功、失败和未处理条数
        checkSuccLabel.setText(succCount.toString());
        checkFailLabel.setText(failCount.toString());
        checkPendingLabel.setText(pendingCount.toString());
        // setProgress pushes the percentage and status text to the bar and the status Html, and
        // returns the percentage used to detect completion.
        Integer progress = setProgress(evt, checkCount, caledCount, calhtml);
        Html opDescription = this.getControl("opdescription");
        // Completion shows the close button, hides stop and minimize, and replaces the caption
        // with the green end text that includes the elapsed time.
        if (progress == 100) {
            this.getView().setVisible(Boolean.TRUE, "btncancel");
            this.getView().setVisible(Boolean.FALSE, "stopop", "minsize");
            StringBuilder opDesc = new StringBuilder();
            opDesc.append("<div><span style='font-size:12px;color:#5fbf00'>");
            opDesc.append(getEndOpDescription(progressType, timeMsg));
            opDesc.append("</span></div>");
            opDescription.setConent(opDesc.toString());
            // 导入存在失败时将结果返回父页面并关闭
            if ("22".equals(progressType) && failCount > 0) {
                // Only an import (type 22) that finished with at least one failure hands its
                // counts back to the parent and closes; other finished runs stay open for the user
                // to close.
                openImportingView(succCount.toString(), failCount.toString(), verifyRecord);
            }
        }
        // Runs on the first tick after a stop: the bar stops polling, and the status and caption
        // are overwritten with the terminated texts. It is checked after the completion block, so
        // a stop overrides the completion caption when both apply.
        if (SWCStringUtils.equals(startProgress, "false")) {
            ProgressBar checkProgressBar = this.getControl(CHECKPROGRESS);
            checkProgressBar.stop();
            this.getView().setVisible(Boolean.FALSE, "stopop", "minsize");
            this.getView().setVisible(Boolean.TRUE, "btncancel");
            StringBuilder calText = new StringBuilder();
            calText.append("<div><span style='font-size:12px;color:#b2b2b2'>");
            String stopMsg = ResManager.loadKDString("已终止", "CalProgressPlugin_4", "swc-hsas-formplugin");
            calText.append(stopMsg);
            calText.append("</span></div>");
            calhtml.setConent(calText.toString());
            StringBuilder opDesc = new StringBuilder();
            opDesc.append("<div><span style='font-size:12px;color:#f90d58'>");
            opDesc.append(getStopOpDescription(progressType));
            opDesc.append("</span></div>");
            opDescription.setConent(opDesc.toString());
        }
    }

    private void openImportingView(String successCount, String failCount, String cacheKey) {
        // The parent receives importTaskId, both counts as strings under the keys successCout and
        // failCout, and verifyId as cacheKey; the dialog closes right after the data is returned.
        Map<String, Object> dataMap = new HashMap<String, Object>(5);
        dataMap.put("importTaskId", this.getView().getFormShowParameter().getCustomParam("importTaskId"));
        dataMap.put("successCout", successCount);
        dataMap.put("failCout", failCount);
        dataMap.put("cacheKey", cacheKey);
        this.getView().returnDataToParent(dataMap);
        this.getView().close();
    }

    /**
     * 获取缓存进度信息.
     *
     * @param key key
     * @return 成功与失败条数
     */
    private Map<String, Integer> getProgressData(String key) {
        // Counts are read from the named app cache; absent entries become 0, so a run that has
        // written nothing yet shows zero processed.
        ISWCAppCache appCache = SWCAppCache.get(key);
        Integer succCount = (Integer) appCache.get("successCount", Integer.class);
        if (succCount == null) {
            succCount = 0;
        }
        Integer failCount = (Integer) appCache.get("failCount", Integer.class);
        if (failCount == null) {
            failCount = 0;
        }
        Map<String, Integer> dataProgressMap = new HashMap<String, Integer>(2);
        dataProgressMap.put("successCount", succCount);
        dataProgressMap.put("failCount", failCount);
        return dataProgressMap;
    }

    /**
     * 设置进度条相关
     **/
    private Integer setProgress(ProgressEvent evt, BigDecimal calCount, BigDecimal caledCount, Html html) {
        // Status text is "not started" in blue at 0 or below, "completed" in green at 100 or
        // above, and "in progress" in blue otherwise; the same HTML is set as the bar text and in
        // the status Html control.
        StringBuilder calText = null;

        Integer calProgressPercent = calProgress(caledCount, calCount);
        if (calProgressPercent <= 0) {
            calText = new StringBuilder();
            calText.append("<div><span style='font-size:12px;color:#007fff'>");
            calText.append(
                    ResManager.loadKDString("未开始", "CalProgressPlugin_0", "swc-hsas-formplugin"));
        } else if (calProgressPercent >= 100) {
            // 进度条已完成
            calText = new StringBuilder();
            calText.append("<div><span style='font-size:12px;color:#5fbf00'>");
            calText.append(ResManager.loadKDString("已完成", "CalProgressPlugin_2", "swc-hsas-formplugin"));
        } else {
            // 进度条未完成前显示进行中
            calText = new StringBuilder();
            calText.append("<div><span style='font-size:12px;color:#007fff'>");
            calText.append(ResManager.loadKDString("进行中", "CalProgressPlugin_3", "swc-hsas-formplugin"));
        }
        calText.append("</span></div>");
        evt.setProgress(calProgressPercent);
        evt.setText(calText.toString());
        html.setConent(calText.toString());
        return calProgressPercent;
    }

    /**
     * 计算进度条百分比.
     *
     * @param caledCount caledCount
     * @param calCount   calCount
     */
    private int calProgress(BigDecimal caledCount, BigDecimal calCount) {
        // 计算的总记录数与已经计算的总记录数相等返回100
        if (caledCount.compareTo(calCount) == 0) {
            // Equal counts return 100 before any division, so a total of 0 with nothing processed
            // counts as finished.
            return 100;
        } else if (BigDecimal.ZERO.compareTo(caledCount) == 0) {
            // Nothing processed yet is reported as 0 percent.
            return 0;
        }
        // The ratio is rounded half-up to two decimals before scaling, so 37 of 200 gives 0.185,
        // then 0.19, then 19.
        BigDecimal progress = caledCount.divide(calCount, 2, BigDecimal.ROUND_HALF_UP).multiply(new BigDecimal("100"));
        if (progress.intValue() == 100 && caledCount.compareTo(calCount) != 0) {
            // Rounding can reach 100 early: 199 of 200 is 0.995, rounded to 1.00, giving 100, so
            // it is capped at 99 and completion is reported only when the counts match exactly.
            return 99;
        }
        return progress.intValue();
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        if (DONOTHING_STOP.equals(args.getOperateKey())) {
            // The flag is set before the type-specific cancel runs, so the next poll switches to
            // the stopped display.
            this.getPageCache().put("cachekey_startpropgress", "false");
            FormShowParameter parameter = this.getView().getFormShowParameter();
            // 进度条类型
            String progressType = (String) parameter.getCustomParam("progressType");
            // Types 4 and 3 both use stopDataCheck; 5 and 6 use stopDataWriteIn with the reverse
            // flag off and on; 22 only sets the import cache flag.
            switch (progressType) {
                case "4":
                    stopDataCheck();
                    break;
                case "5":
                    stopDataWriteIn(false);
                    break;
                case "3":
                    stopDataCheck();
                    break;
                case "6":
                    stopDataWriteIn(true);
                    break;
                case "22":
                    stopImport();
                    break;
                default:
                    break;
            }
            // The background task is ended after the type-specific cancel and for every type,
            // including unknown ones.
            cancelBackGroundTask(parameter);
        } else if (DONOTHING_MINSIZE.equals(args.getOperateKey())) {
            FormShowParameter parameter = this.getView().getFormShowParameter();
            String verifyRecord = (String) parameter.getCustomParam("verifyId");
            // The background task id is looked up under bggroud_taskid_<verifyId>; the dialog
            // closes even when no id is found, without cancelling anything.
            ISWCAppCache bgAppCache = SWCAppCache.get(String.format(Locale.ROOT, "bggroud_taskid_%s", verifyRecord));
            String bgTaskId = (String) bgAppCache.get("bgTaskId", String.class);
            // 后台任务Id不为空时，展示后台任务
            if (SWCStringUtils.isNotEmpty(bgTaskId)) {
                HRBackgroundTaskHelper.getInstance().showBaskgroundTask(bgTaskId);
            }
            this.getView().close();
        }
    }

    private void cancelBackGroundTask(FormShowParameter parameter) {
        String verifyRecord = (String) parameter.getCustomParam("verifyId");
        ISWCAppCache bgAppCache = SWCAppCache.get(String.format(Locale.ROOT, "bggroud_taskid_%s", verifyRecord));
        String bgTaskId = (String) bgAppCache.get("bgTaskId", String.class);
        // 后台任务存在时结束该任务
        TaskInfo taskInfo = HRBackgroundTaskHelper.getInstance().getTaskInfo(bgTaskId);
        if (taskInfo != null) {
            // The task is ended with status ABORTED only when the helper returns task info for the
            // cached id.
            HRBackgroundTaskHelper.getInstance().confirmEndTask(bgTaskId, "ABORTED");
        }
    }

    private void stopImport() {
        FormShowParameter parameter = this.getView().getFormShowParameter();
        String verifyRecord = (String) parameter.getCustomParam("verifyId");
        String msg = ResManager.loadKDString("终止成功", "DataCheckProgressListPlugin_4", "swc-hsas-formplugin");
        String key = String.format(Locale.ROOT, "import_cache_%s", verifyRecord);
        ISWCAppCache appCache = SWCAppCache.get(key);
        // The flag is named isCancel_<verifyId> inside import_cache_<verifyId>, the same cache the
        // poll reads for type 22; no database state changes on this path.
        appCache.put((String.format(Locale.ROOT, "isCancel_%s", verifyRecord)), Boolean.TRUE);
        getView().showSuccessNotification(msg);
    }

    /**
     * 停止数据写入
     *
     * @param isUnWirteIn 是否反写
     */
    private void stopDataWriteIn(boolean isUnWirteIn) {
        FormShowParameter parameter = this.getView().getFormShowParameter();
        Long importTaskId = (Long) parameter.getCustomParam("importTaskId");
        String verifyRecord = (String) parameter.getCustomParam("verifyId");
        // verifyId must be a numeric string, since Long.valueOf throws otherwise.
        Long verifyRecordId = Long.valueOf(verifyRecord);
        String msg = ResManager.loadKDString("终止成功", "DataCheckProgressListPlugin_4", "swc-hsas-formplugin");
        String key;
        if (isUnWirteIn) {
            key = MessageFormat.format("dataUnWriteIn_progress_{0}", verifyRecord);
        } else {
            key = MessageFormat.format("dataWriteIn_progress_{0}", verifyRecord);
        }
        ISWCAppCache appCache = SWCAppCache.get(key);
        // Two flags are set in the cache: plain isCancel here, and isCancel_<verifyId> inside the
        // try block.
        appCache.put("isCancel", Boolean.TRUE);
        // A new transaction covers the import task and verify record updates; any exception is
        // logged, marks rollback and is rethrown as a business exception, and close in finally
        // always runs. The success notification is shown only when nothing threw.
        TXHandle txHandle = TX.requiresNew();
        try {
            appCache.put((String.format(Locale.ROOT, "isCancel_%s", verifyRecordId)), Boolean.TRUE);
            // 更新导入任务的状态
            ImportTaskUtils.updateImportTaskStatus(importTaskId, "1");
            SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_verifyrecord");
            // 更新校验记录状态
            DynamicObject verify = helper.queryOne(verifyRecordId);
            verify.set("status", "3");
            verify.set("modifier", RequestContext.get().getCurrUserId());
            verify.set("modifytime", new Date());
            // Unlike stopDataCheck, this stop also stamps endtime on the verify record.
            verify.set("endtime", new Date());
            helper.updateOne(verify);
        } catch (Exception e) {
            logger.error("stopDataCheck error,", e);
            txHandle.markRollback();
            throw new KDBizException(e, new ErrorCode("", e.getMessage()));
        } finally {
            txHandle.close();
        }
        getView().showSuccessNotification(msg);
    }

    /**
     * Same transaction and status updates as stopDataWriteIn, but the cancel flag goes into
     * dataCheck_progress_<verifyId> and endtime is left unset.
     */
    private void stopDataCheck() {
        FormShowParameter parameter = getView().getFormShowParameter();
        String verifyRecord = (String) parameter.getCustomParam("verifyId");
        Long verifyRecordId = Long.valueOf(verifyRecord);
        Long importTaskId = (Long) parameter.getCustomParam("importTaskId");
        String msg = ResManager.loadKDString("终止成功", "DataCheckProgressListPlugin_4", "swc-hsas-formplugin");
        TXHandle txHandle = TX.requiresNew();
        try {
            // 终止校验任务
            String key = String.format(Locale.ROOT, "dataCheck_progress_%s", verifyRecordId);
            ISWCAppCache appCache = SWCAppCache.get(key);
            appCache.put((String.format(Locale.ROOT, "isCancel_%s", verifyRecordId)), Boolean.TRUE);
            // 更新导入任务的状态
            ImportTaskUtils.updateImportTaskStatus(importTaskId, "1");
            SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_verifyrecord");
            // 更新校验记录状态
            DynamicObject verify = helper.queryOne(verifyRecordId);
            verify.set("status", "3");
            verify.set("modifier", RequestContext.get().getCurrUserId());
            verify.set("modifytime", new Date());
            helper.updateOne(verify);
        } catch (Exception e) {
            logger.error("stopDataCheck error,", e);
            txHandle.markRollback();
            throw new KDBizException(e, new ErrorCode("", e.getMessage()));
        } finally {
            txHandle.close();
        }
        getView().showSuccessNotification(msg);
    }
}
