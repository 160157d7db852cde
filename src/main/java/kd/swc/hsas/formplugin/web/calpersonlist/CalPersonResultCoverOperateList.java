/*
 * Drives the result-cover operations of a payroll calculation person list. These are manual cover
 * of calculation results, proration (segment) cover, Excel import of cover data for either kind,
 * and views of import logs, operation logs and cover data. beforeDoOperation dispatches on the
 * current operation to check methods, which validate the chosen persons and store person ids,
 * proration rows or salary item maps in the "calResultCover_<taskId>" app cache, keyed by page id.
 * A modal page then opens, and closedCallBack handles what that page returns: it opens the next
 * page, or it releases the lock and clears those cache entries. An import reads the workbook on
 * the request thread, then parses and saves it on a pool thread, and finally rolls back or
 * recalculates the affected persons.
 */
package kd.swc.hsas.formplugin.web.calpersonlist;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.impt.ExcelReader;
import kd.bos.impt.SheetHandler;
import kd.bos.list.IListView;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.threads.ThreadPools;
import kd.bos.util.CollectionUtils;
import kd.swc.hsas.business.cal.helper.CalResultCoverHelper;
import kd.swc.hsas.business.cal.impl.CalResultCalPersonSplit;
import kd.swc.hsas.business.cal.impt.HSASCalTableImportLogHelper;
import kd.swc.hsas.business.cal.service.CalResultCoverImportService;
import kd.swc.hsas.business.cal.service.CalResultCoverService;
import kd.swc.hsas.business.calpayrolltask.CalPayrollTaskHelper;
import kd.swc.hsas.business.salarydeatilresult.helper.SalaryDetailResultListHelper;
import kd.swc.hsas.common.constants.ImportPostAction;
import kd.swc.hsas.formplugin.web.guide.AbstractCalPersonList;
import kd.swc.hsbp.business.cal.helper.PayrollTaskHelper;
import kd.swc.hsbp.business.calstep.CalStepHelper;
import kd.swc.hsbp.business.log.SWCOpLogServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCSalaryParameterServiceHelper;
import kd.swc.hsbp.business.taxservice.TaxCalServiceHelper;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.cache.SWCPageCache;
import kd.swc.hsbp.common.enums.CalPersonOperationEnum;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCListUtils;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.common.vo.CalPayRollTask;

import org.apache.commons.lang.exception.ExceptionUtils;

/**
 * Final list plugin built on AbstractCalPersonList; calPersonOperationEnum, calPayRollTaskContext,
 * getCalTaskId, getTraceId, getCheckRightAppId and releaseDistributedLock are used here without
 * being declared, so they come from the base class chain.
 */
public final class CalPersonResultCoverOperateList extends AbstractCalPersonList {

    private static final Log logger = LogFactory.getLog(CalPersonResultCoverOperateList.class);

    /**
     * Key written into the task's operation parameters by openSalaryItemTransView and read back
     * from the salary item page's return data in openCoverView, where the value "1" means go on to
     * the cover list.
     */
    private static final String SALARYITEM_COVER_OPEN_TYPE = "openType";

    /**
     * Close-callback action id of the import page; closedCallBack routes it to
     * openImportProcessView, which starts the actual import.
     */
    private static final String IMPORTDATA = "importData";

    /**
     * Close-callback action id of the import progress page; closedCallBack handles it exactly like
     * the cover list page: refresh, then release the lock and the cached person data.
     */
    private static final String IMPORTINGDATA = "importingData";

    private static final int fixHeadHeight = 8;

    private static final int FIX_ROWS = 2;

    /**
     * Upper bound on valid persons for manual result cover, checked only when warnings are on and
     * not in select-all mode; for example 20001 valid persons shows a tip and cancels, while 20000
     * passes.
     */
    private static final int PERSON_SIZE = 20000;

    @Override
    protected List<CalPersonOperationEnum> operationKey() {
        // Operations this plugin answers; each one has a branch in beforeDoOperation, and any
        // operation not listed there falls to the empty default case.
        List<CalPersonOperationEnum> calPersonOperationEnums = new ArrayList<>();
        calPersonOperationEnums.add(CalPersonOperationEnum.OP_CAL_RESULT_COVER);
        calPersonOperationEnums.add(CalPersonOperationEnum.OP_IMPORT);
        calPersonOperationEnums.add(CalPersonOperationEnum.OP_VIEW_IMPORT_DATA);
        calPersonOperationEnums.add(CalPersonOperationEnum.OP_VIEW_OP_LOG);
        calPersonOperationEnums.add(CalPersonOperationEnum.OP_VIEW_COVER_DATA);
        calPersonOperationEnums.add(CalPersonOperationEnum.OP_PRORATION_COVER);
        calPersonOperationEnums.add(CalPersonOperationEnum.OP_IMPORT_PRORATION);
        return calPersonOperationEnums;
    }

    @Override
    protected boolean operationMutex() {
        // True only for the two cover and two import operations, which change data; the three view
        // operations return false.
        boolean flag = false;
        switch (calPersonOperationEnum) {
            case OP_CAL_RESULT_COVER:
            case OP_PRORATION_COVER:
            case OP_IMPORT:
            case OP_IMPORT_PRORATION:
                flag = true;
                break;
            default:
                break;
        }
        return flag;
    }

    @Override
    protected boolean isSelectData() {
        // Returns false for all seven operations handled here, and true for any other operation
        // value.
        boolean flag = true;
        switch (calPersonOperationEnum) {
            case OP_CAL_RESULT_COVER:
            case OP_PRORATION_COVER:
            case OP_IMPORT:
            case OP_IMPORT_PRORATION:
            case OP_VIEW_IMPORT_DATA:
            case OP_VIEW_OP_LOG:
            case OP_VIEW_COVER_DATA:
                flag = false;
                break;
            default:
                break;
        }
        return flag;
    }

    @Override
    protected boolean isCanSelectData() {
        // True only for the four operations that change data, so the view operations report that
        // rows cannot be selected.
        switch (calPersonOperationEnum) {
            case OP_CAL_RESULT_COVER:
            case OP_PRORATION_COVER:
            case OP_IMPORT:
            case OP_IMPORT_PRORATION:
                return true;
            default:
                return false;
        }
    }

    @Override
    public void closedCallBack(final ClosedCallBackEvent event) {
        // The base class handles the event first; the branches below only add behaviour for the
        // action ids this plugin registers.
        super.closedCallBack(event);
        String actionId = event.getActionId();
        // The salary item selection page has closed; openCoverView decides whether to go on to the
        // cover list or to release the lock.
        if ("hsas_coversalaryitem".equals(actionId)) {
            openCoverView(event);
        } else if ("hsas_calresultcoverlist".equals(actionId)
                || IMPORTINGDATA.equals(actionId)) {
            // 关闭结果覆盖处理页面时更新状态条
            getView().invokeOperation("refresh");
            // The cover list page may return a map asking to show cancel or calculation progress;
            // no return data just skips that step.
            Object data = event.getReturnData();
            if (data != null) {
                handleCalRecoverBackData(data);
            }

            // The lock and the per-page person caches are released on every close of these two
            // pages, whether or not data came back, so a later cover or import starts from empty
            // entries.
            releaseDistributedLock();
            cleanCachePersonData();
        } else if ("hsas_calprogress".equals(actionId)) {
            // Closing the calculation progress page only refreshes the list; no lock or cache is
            // touched here.
            getView().invokeOperation("refresh");
        } else if (IMPORTDATA.equals(actionId)) {
            openImportProcessView(event);
        } else if ("closecaldetailpage".equals(actionId)) {
            // 从计算结果详情页面返回
            ListSelectedRowCollection returnData = (ListSelectedRowCollection) event
                    .getReturnData();
            if (!SWCObjectUtils.isEmpty(returnData)) {
                ListSelectedRow selectRow = returnData.get(0);
                Long calResultTplId = (Long) selectRow.getPrimaryKeyValue();
                Long calTaskId = getCalTaskId();
                FormShowParameter formShowParameter = SalaryDetailResultListHelper
                        .openCalResultDetailPage(calResultTplId, calTaskId, getView().getPageId());
                // A null show parameter means the helper found no page to open for this task, so
                // an error is shown instead of a form.
                if (formShowParameter == null) {
                    getView().showErrorNotification(ResManager.loadKDString("当前核算任务可能被删除,请检查。",
                            "CalPersonF7List_1", "swc-hsas-formplugin"));
                    return;
                }
                getView().showForm(formShowParameter);
            }
        }
    }

    /**
     * Data that is not a Map, or whose "type" is neither "cancelCal" nor "cal", is ignored.
     */
    private void handleCalRecoverBackData(Object data) {
        if (data instanceof Map) {
            Map<String, Object> backData = (Map<String, Object>) data;
            String type = (String) backData.get("type");
            if ("cancelCal".equals(type)) {
                // 如果是取消计算，打开计算回滚进度页面
                openCancelCalProgress((Long) backData.getOrDefault("calTaskId", 0L),
                        (Long) backData.getOrDefault("calRecordId", 0L),
                        (Integer) backData.getOrDefault("cancelCount", 0),
                        (String) backData.getOrDefault("calTaskName", ""));
            } else if ("cal".equals(type)) {
                // Calculation progress opens only when taskInfo exists, its personCount is above
                // zero and a cacheUUID was returned; for example a personCount of 0 ends here
                // silently.
                Map<String, Object> taskInfo = (Map<String, Object>) backData.get("taskInfo");
                if (taskInfo != null
                        && (Integer) taskInfo.getOrDefault("personCount", 0) > 0
                        && backData.containsKey("cacheUUID")) {   // 如果是计算，打开计算进度对话框
                    String cacheUUID = backData.get("cacheUUID").toString();
                    openCalProcessPage(cacheUUID);
                }
            }
        }
    }

    private void openCancelCalProgress(Long calTaskId, Long recordId, Integer cancelCount,
                                       String calTaskName) {
        // Any null, zero count or id, or empty task name returns without opening the page; this
        // covers the defaults filled in by handleCalRecoverBackData.
        if (calTaskId == null || recordId == null || cancelCount == null
                || calTaskId == 0 || recordId == 0 || cancelCount == 0
                || SWCStringUtils.isEmpty(calTaskName)) {
            return;
        }
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("hsas_cancelcalprogress");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        Map<String, Object> parameterMap = new HashMap<>(8);
        parameterMap.put("calTaskId", calTaskId);
        parameterMap.put("calRecordId", recordId);
        parameterMap.put("cancelCount", cancelCount);
        // The start time shown on the progress page is the current time on this server, formatted
        // at the moment the page opens.
        parameterMap.put("startTime",
                SWCDateTimeUtils.format(new Date(), "yyyy-MM-dd HH:mm:ss"));
        parameterMap.put("calTaskName", calTaskName);
        showParameter.setCustomParams(parameterMap);
        showParameter.setCustomParam("sourcepage",
                getView().getFormShowParameter().getCustomParam("sourcepage"));
        // The page closes with action id "cancelCal", which has no branch in this class's
        // closedCallBack, so only the base class sees it.
        showParameter.setCloseCallBack(new CloseCallBack(this, "cancelCal"));
        getView().showForm(showParameter);
    }

    private void openCalProcessPage(String cacheUUID) {
        // Both caches are keyed by the same cacheUUID as the calculation that was just started,
        // and the code waits here until that calculation writes its parameters or an error.
        ISWCAppCache errMsgCache = SWCAppCache.get(
                String.format(Locale.ROOT, "SWC_CALCHECK_ERRMSG_%s", cacheUUID));
        ISWCAppCache calParamCache = SWCAppCache.get(
                String.format(
                        Locale.ROOT, "swc_cal_param_%s", cacheUUID));
        List<Map<String, Object>> param = new ArrayList<>(10);
        // 1分钟轮训
        int tryCnt = 60;
        while (tryCnt > 0) {
            String errMsg = (String) errMsgCache.get("cal_param", String.class);
            param = (List<Map<String, Object>>) calParamCache.get("cal_param", List.class);
            // An error message counts only while no parameters exist; if both are present the
            // parameters win and the page still opens.
            if (SWCStringUtils.isNotEmpty(errMsg) && SWCListUtils.isEmpty(param)) {
                getView().showErrorNotification(errMsg);
                return;
            }

            if (!SWCListUtils.isEmpty(param)) {
                break;
            }
            // 1S轮训
            try {
                // tryCnt is decremented only after a full sleep, so an interrupt ends the method
                // before the count runs out.
                Thread.sleep(1000);
                tryCnt--;
            } catch (InterruptedException exception) {
                logger.error("openCalProcessPage_getCalParam_error", exception);
                // Restores the interrupt flag and returns without opening the page.
                Thread.currentThread().interrupt();
                return;
            }
        }

        // A timeout leaves param empty, and the method returns without any notification.
        if (SWCListUtils.isEmpty(param) || param.get(0) == null) {
            return;
        }
        Long calTaskId = getCalTaskId();
        // 打开计算处理页面
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("hsas_calprogress");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCloseCallBack(new CloseCallBack(this, "hsas_calprogress"));

        // Every entry of the first cached parameter map becomes a custom parameter; calTaskId and
        // the values set after this loop overwrite any cached entries with the same key.
        for (Map.Entry<String, Object> entry : param.get(0).entrySet()) {
            showParameter.setCustomParam(entry.getKey(), entry.getValue());
        }
        showParameter.setCustomParam("calTaskId", calTaskId);
        showParameter.setCustomParam("calTaskName", getView().getFormShowParameter().getCustomParam("name"));
        // Whether tax calculation is enabled is looked up per task at open time, not taken from
        // the cached parameters.
        showParameter.setCustomParam("openTaxCal", TaxCalServiceHelper.getTaxCalEnableStatusByTaskId(calTaskId));
        showParameter.setCustomParam("sourcepage",
                getView().getFormShowParameter().getCustomParam("sourcepage"));
        getView().showForm(showParameter);
    }

    @Override
    protected void beforeDoOperation(BeforeDoOperationEventArgs args, CalPayRollTask calPayRollTask) {
        // The page id is recorded for the task before any branch runs, so every operation,
        // including the view ones, overwrites it.
        cachePageId();
        // The cover and import branches set CancelEnum.Confirm on the task only when their checks
        // pass; otherwise the branch leaves it alone or sets Cancel.
        switch (calPersonOperationEnum) {
            case OP_CAL_RESULT_COVER:
                checkAndOpenItemTransView(calPayRollTask);
                break;
            case OP_PRORATION_COVER:
                checkAndOpenCoverView(calPayRollTask);
                break;
            case OP_IMPORT:
                checkAndOpenImportView(calPayRollTask);
                break;
            case OP_IMPORT_PRORATION:
                checkAndOpenProrationImportView(calPayRollTask);
                break;
            case OP_VIEW_IMPORT_DATA:
                openViewImportDataList();
                break;
            case OP_VIEW_OP_LOG:
                openViewOpLogList();
                break;
            case OP_VIEW_COVER_DATA:
                openViewCoverDataList();
                break;
            default:
                break;
        }
    }

    @Override
    public void pageRelease(EventObject eventObject) {
        // Clearing the person caches on page release stops entries keyed by this page id from
        // staying in the app cache after the page is gone.
        super.pageRelease(eventObject);
        cleanCachePersonData();
    }

    private void checkAndOpenProrationImportView(CalPayRollTask calPayRollTask) {
        // Proration import is refused while the task has persons being calculated or rolled back;
        // the check has already shown the tip.
        if (checkLock(calPayRollTask.getCalPayRollTaskId())) {
            return;
        }
        // Person ids are cached before the page opens; if no valid person remains nothing is
        // cached, but the import page still opens.
        checkAndCachePersonIdForImport(calPayRollTask);
        boolean hasSelectedPersons = false;
        ListSelectedRowCollection listSelectedData = ((ListView) this.getView()).getSelectedRows();
        if (CollectionUtils.isNotEmpty(listSelectedData)) {
            hasSelectedPersons = true;
        }
        // Cover type "1" means proration, matching the "prorationcoverimport" progress key chosen
        // in doImport.
        openImportPage("1", hasSelectedPersons);
        calPayRollTask.setCancelEnum(CalPayRollTask.CancelEnum.Confirm);
    }

    /**
     * 校验并打开结果导入页面
     */
    private void checkAndOpenImportView(CalPayRollTask calPayRollTask) {
        // Unlike the proration variant, no running-calculation check comes before caching ids and
        // opening the page.
        checkAndCachePersonIdForImport(calPayRollTask);
        boolean hasSelectedPersons = false;
        ListSelectedRowCollection listSelectedData = ((ListView) this.getView()).getSelectedRows();
        if (CollectionUtils.isNotEmpty(listSelectedData)) {
            hasSelectedPersons = true;
        }
        // Cover type "2" is the plain result cover, matching the "resultcoverimport" progress key
        // in doImport.
        openImportPage("2", hasSelectedPersons);
        calPayRollTask.setCancelEnum(CalPayRollTask.CancelEnum.Confirm);
    }

    private void checkAndOpenCoverView(CalPayRollTask calPayRollTask) {
        // 检查是否在处理中
        if (checkResultCovering(calPayRollTask.getCalPayRollTaskId())) {
            return;
        }
        // 检查可处理性并缓存数据
        try {
            // needWarn true makes every empty case show a tip and return false; selectAll false
            // passes the per-row filter into the proration item query.
            boolean check = checkAndCacheProrationData(calPayRollTask, true, false);
            if (check) {
                calPayRollTask.setCancelEnum(CalPayRollTask.CancelEnum.Confirm);
                // Cover type "1" opens the cover list in proration mode, with the data cached
                // under the prorationCoverData key.
                openCaLResultCoverView("1");
            }
        } catch (Exception exception) {
            logger.error("proration cover error", exception);
            // Any failure, including one thrown after caching began, reaches the user as a
            // KDBizException carrying the full stack trace text.
            throw new KDBizException(ExceptionUtils.getFullStackTrace(exception));
        }
    }

    private void checkAndOpenItemTransView(CalPayRollTask calPayRollTask) {
        // Leftover salary item transfer, item index and search text entries for this page are
        // removed before new ones are built.
        cleanCache();
        // Validates the chosen persons and caches their simple data; false means a tip or error
        // was already shown and the task was cancelled.
        boolean flag = checkCalStatusAndCacheData(calPayRollTask, true, false, this.getCheckRightAppId("/UHMBBGZQ65X"));
        if (flag) {
            calPayRollTask.setCancelEnum(CalPayRollTask.CancelEnum.Confirm);
            // With the cover parameter disabled, the user first picks salary items on a separate
            // page; when enabled, all cover items are cached at once and the cover list opens
            // directly.
            Boolean isEnable = (Boolean) SWCSalaryParameterServiceHelper.getSalaryParam("resultcoverparam", "isenable");
            if (!Boolean.TRUE.equals(isEnable)) {
                openSalaryItemTransView(calPayRollTask, "1");
            } else {
                // cacheSumCoverData returns false without a message when the rule has no cover
                // items, and with an error when the data volume is over the limit.
                flag = this.cacheSumCoverData();
                if (flag) {
                    openCaLResultCoverView("2");
                } else {
                    //释放分布式锁和缓存
                    releaseDistributedLock();
                    cleanCachePersonData();
                }
            }
        }
    }

    private void openImportProcessView(ClosedCallBackEvent event) {
        // Return data is cast to a map before the null test; the cast itself does not fail on
        // null.
        Map<String, Object> returnData = (Map<String, Object>) event.getReturnData();
        Long calTaskId = getCalTaskId();
        // Null return data means the import page closed without confirming, so the caches, the
        // distributed lock and the task's OP_IMPORT operation lock are all released.
        if (event.getReturnData() != null) {
            if ((Boolean) returnData.get("isOk")) {
                String coverType = String.valueOf(returnData.get("coverType"));
                String url = String.valueOf(returnData.get("url"));
                String fullPath = String.valueOf(returnData.get("fullPath"));
                // A missing post action defaults to IMPORT_AND_ROLLBACK, and an unknown name such
                // as "FOO" makes valueOf throw, which falls back to the same value.
                String postActionStr = returnData.get("postAction") != null
                        ? String.valueOf(returnData.get("postAction"))
                        : ImportPostAction.IMPORT_AND_ROLLBACK.name();
                ImportPostAction postAction;
                try {
                    postAction = ImportPostAction.valueOf(postActionStr);
                } catch (IllegalArgumentException e) {
                    postAction = ImportPostAction.IMPORT_AND_ROLLBACK;
                }
                // doImport reads the workbook and returns the data row count right away; the row
                // import itself continues on a pool thread.
                int total = doImport(coverType, url, fullPath, calTaskId, this.getView().getPageId(),
                        postAction);
                // The progress page gets that total so it can show progress against the cached map
                // that doImport has just initialised.
                openImportingView(total, coverType);
            }
        } else {
            //释放缓存锁
            cleanCachePersonData();
            releaseDistributedLock();
            PayrollTaskHelper.release("hsas_calpayrolltask", String.valueOf(calTaskId), CalPersonOperationEnum.OP_IMPORT.getOperationKey());
        }
    }

    private void openCoverView(ClosedCallBackEvent event) {
        // Return data from the salary item selection page, carrying isOk and the open type.
        Map<String, Object> returnData = (Map<String, Object>) event.getReturnData();
        if (event.getReturnData() != null) {
            // Only a confirmed selection made with open type "1" goes on to the cover list in
            // result cover mode ("2"); any other confirmed return does nothing here.
            if ((Boolean) returnData.get("isOk") &&
                    SWCStringUtils.equals("1", returnData.get(SALARYITEM_COVER_OPEN_TYPE).toString())) {
                openCaLResultCoverView("2");
            }
        } else {
            //释放分布式锁和缓存
            releaseDistributedLock();
            cleanCachePersonData();
        }
    }

    public int doImport(String coverType, String url, String fullPath, Long taskId, String pageId,
                        ImportPostAction postAction) {
        // Header rows and data rows are filled by readExcelData as maps from column index to cell
        // text.
        List<Map<Integer, String>> dataHead = Lists.newArrayListWithCapacity(10);
        List<Map<Integer, String>> dataRow = Lists.newArrayListWithCapacity(10);

        String billFormName = ResManager.loadKDString("计算结果覆盖导入",
                "CalPersonResultCoverOperateList_5", "swc-hsas-formplugin");
        Boolean taxCalEnable = TaxCalServiceHelper.getTaxCalEnableStatusByTaskId(taskId);

        long st = System.currentTimeMillis();

        logger.info("CalPersonResultCoverOperateList.readExcelData begin");
        // The whole sheet is read into memory on the calling thread before any log record or
        // progress entry exists.
        readExcelData(url, dataHead, dataRow);
        // The log bill number comes from getCacheKey, "IMPORT_hsas_calperson_<pageId>" cut to 50
        // characters, which is what openViewImportDataList filters on.
        Object logId = HSASCalTableImportLogHelper
                .create(getCacheKey("hsas_calperson", pageId), billFormName, taskId,
                        coverType, dataRow.size());
        String cacheKey;
        // Cover type "2" selects the result cover progress key and any other value the proration
        // one; importData repeats the same choice on failure.
        if (SWCStringUtils.equals("2", coverType)) {
            cacheKey = "resultcoverimport_%s";
        } else {
            cacheKey = "prorationcoverimport_%s";
        }
        // Progress is keyed by the current trace id with the data row count as total, so the
        // progress page and the pool thread must use the same trace id.
        CalResultCoverHelper.initImportProgressMap(getTraceId(), dataRow.size(), cacheKey);
        logger.info("CalPersonResultCoverOperateList.readExcelData finish,cost:{} ms",
                System.currentTimeMillis() - st);

        Map<String, String> exportDescInfo = CalResultCoverHelper
                .assembleExportDescInfo(taskId);
        Map<String, Object> taskMap = CalResultCoverHelper
                .getTaskCurrencyPrecision(taskId);

        // 开始导入
        this.asynDoImport(coverType, taxCalEnable, dataHead, dataRow, logId, exportDescInfo,
                fullPath, taskId, Integer.parseInt(taskMap.get("precision") + ""), postAction);
        return dataRow.size();
    }

    private boolean checkResultCovering(Long taskId) {
        // Only delegates to the running-calculation check, which shows the tip itself.
        if (this.checkDoingCalOrCancelTask(taskId)) {
            return true;
        }

        return false;
    }

    /**
     * 校验该核算任务是否存在计算中或计算回滚中的数据，如果存在给予提示
     */
    private boolean checkDoingCalOrCancelTask(Long taskId) {
        // True when the task has persons being calculated or rolled back; a tip is shown and the
        // caller stops.
        boolean check = CalResultCoverHelper.checkHasDoingTask(taskId);
        if (check) {
            this.getView().showTipNotification(ResManager.loadKDString(
                    "该核算任务存在计算中或计算回滚中的数据，请等待完成后再操作。",
                    "CalPersonResultCoverOperateList_25", "swc-hsas-formplugin"));
            return true;
        }

        return false;
    }

    private boolean checkLock(Long taskId) {
        // Same check as checkResultCovering, used before the proration import.
        if (this.checkDoingCalOrCancelTask(taskId)) {
            return true;
        }
        return false;
    }

    private void asynDoImport(String coverType, Boolean taxCalEnable,
                              List<Map<Integer, String>> dataHead, List<Map<Integer, String>> dataRow,
                              Object logId, Map<String, String> exportDescInfo, String fullPath,
                              long taskId, int precision, ImportPostAction postAction) {
        // RequestContext is captured on the calling thread and copied into the worker, because the
        // context is bound to the thread and the worker would otherwise run without the user's
        // context.
        final RequestContext ctx = RequestContext.get();
        // The task is queued and this method returns at once; exceptions from importData are
        // raised on the pool thread, not to the caller.
        ThreadPools.executeOnce("IMPORT_RESULT_COVER_POOL", () -> {
            // The trace id is read inside the task, after the caller has already used getTraceId
            // for the progress map and the page parameters.
            String traceId = getTraceId();
            logger.info("asynDoImport,traceId={}", traceId);
            RequestContext.copyAndSet(ctx);
            importData(traceId, coverType, taxCalEnable, dataHead, dataRow, logId, exportDescInfo,
                    fullPath, taskId, precision, postAction);
        });

    }

    public void importData(String traceId, String coverType, Boolean taxCalEnable,
                           List<Map<Integer, String>> dataHead, List<Map<Integer, String>> dataRow,
                           Object logId, Map<String, String> exportDescInfo, String fullPath,
                           long taskId, int precision, ImportPostAction postAction) {
        // errDataList, salaryItemMap and importData are handed to the service, which fills them;
        // the code below reads them afterwards.
        List<Map<String, String>> errDataList = new ArrayList<>(10);
        // 缓存变动薪酬项目
        Map<String, Map<String, String>> salaryItemMap = new HashMap<>(16);
        Map<Long, List<Long>> importData = new HashMap<>(16);

        CalResultCoverImportService importService = new CalResultCoverImportService(traceId,
                coverType, dataRow, dataHead, errDataList, importData, taskId, salaryItemMap,
                precision, taxCalEnable);

        // A header that does not match the task ends the import early: a failed op log is written
        // and progress is set to 0 successes out of all data rows.
        boolean checkHeadFlag = importService.checkDataHead(taxCalEnable, dataHead, dataRow, logId,
                exportDescInfo, fullPath, errDataList, salaryItemMap);
        if (!checkHeadFlag) {
            this.logImportLog(false);
            String cacheKey;
            if (SWCStringUtils.equals("2", coverType)) {
                cacheKey = "resultcoverimport_%s";
            } else {
                cacheKey = "prorationcoverimport_%s";
            }
            CalResultCoverHelper
                    .updateImportProgress(traceId, taskId, 0, dataRow.size(), cacheKey);
            return;
        }

        // 导入数据
        importService.doImport();

        logger.info("import finish.errDataList.size:{}", errDataList.size());

        // 导出错误excel
        try {
            // The error workbook is built from the header row at index 2 and all data rows, so the
            // import needs at least three header rows.
            importService.genErrDataExcel(taxCalEnable, exportDescInfo, salaryItemMap,
                    dataHead.get(2), dataRow, errDataList, fullPath,
                    logId);
            // 当前人员有数据导入时，计算结果已经部分覆盖，按导入后动作回滚计算或重新计算
            if (importData.size() > 0) {
                // IMPORT_ONLY and any unlisted value take the same rollback path as
                // IMPORT_AND_ROLLBACK; only IMPORT_AND_CALCULATE recalculates.
                switch (postAction) {
                    case IMPORT_ONLY:
                    case IMPORT_AND_ROLLBACK:
                        doRollbackOrReCalAfterImport(importData, taskId, false);
                        break;
                    case IMPORT_AND_CALCULATE:
                        doRollbackOrReCalAfterImport(importData, taskId, true);
                        break;
                    default:
                        doRollbackOrReCalAfterImport(importData, taskId, false);
                        break;
                }
            }
            // The task status is refreshed after rollback or recalculation, so it reflects the
            // person statuses those steps changed.
            PayrollTaskHelper.updateCalPayRollTaskStatus(taskId);
            this.logImportLog(true);
        } catch (Exception exception) {
            logger.error("importService.genErrDataExcel error", exception);
            // Failures in the error workbook, the rollback or recalculation, the status update or
            // the op log are all wrapped with the code "genErrDataExcel".
            throw new KDException(exception,
                    new ErrorCode("genErrDataExcel", exception.getMessage()));
        }
    }

    /**
     * Writes one op log entry under the OP_IMPORT key, whether the import was a result cover or a
     * proration cover; only the description text differs between success and failure.
     */
    public void logImportLog(boolean success) {
        MultiLangEnumBridge opDescBridge;
        if (success) {
            opDescBridge = new MultiLangEnumBridge("导入成功。",
                    "CalPersonResultCoverOperateList_19", "swc-hsas-formplugin");
        } else {
            opDescBridge = new MultiLangEnumBridge("导入失败。",
                    "CalPersonResultCoverOperateList_20", "swc-hsas-formplugin");
        }
        try {
            MultiLangEnumBridge opNameBridge = new MultiLangEnumBridge("导入数据",
                    "CalPersonOperationEnum_42", "swc-hsbp-common");
            SWCOpLogServiceHelper.addOpLog(this.getView(),
                    CalPersonOperationEnum.OP_IMPORT.getOperationKey(), opNameBridge, null,
                    opDescBridge, new String[0]);
        } catch (Exception exception) {
            logger.info("addLog error");
            // A logging failure is rethrown, so the import that called this method fails as well.
            throw new KDBizException(ExceptionUtils.getFullStackTrace(exception));
        }
    }

    public void readExcelData(String url, List<Map<Integer, String>> dataHead,
                              List<Map<Integer, String>> dataRow) {
        // The url is resolved against the attachment file service, and try-with-resources closes
        // the stream even when parsing fails.
        FileService service = FileServiceFactory.getAttachmentFileService();
        try (InputStream in = service.getInputStream(url)) {
            new ExcelReader().read(in, new SheetHandler() {
                @Override
                public void handleRow(SheetHandler.ParsedRow row) {
                    // Rows numbered 2 or below go to the header list and all later rows to the
                    // data list, in sheet order.
                    if (row.getRowNum() <= 2) {
                        dataHead.add(row.getData());
                    } else {
                        dataRow.add(row.getData());
                    }
                }
            });
        } catch (Exception ex) {
            logger.error(ex);
            // A missing file or an unreadable workbook becomes a KDBizException carrying the full
            // stack trace text.
            throw new KDBizException(ExceptionUtils.getFullStackTrace(ex));
        }
    }

    private String getCacheKey(String formId, String pageid) {
        // Limited to 50 characters; for formId "hsas_calperson" the prefix
        // "IMPORT_hsas_calperson_" uses 22, so only the first 28 characters of the page id remain.
        String cacheKey = String.format("IMPORT_%s_%s", formId, pageid);
        return cacheKey.substring(0, Math.min(cacheKey.length(), 50));
    }

    /**
     * Removes the three per-page entries written by the checks: person simple data for manual
     * cover, proration cover rows and import person ids; the salary item entries are left to
     * cleanCache.
     */
    private void cleanCachePersonData() {
        // 清除显示人员缓存数据
        Long calTaskId = getCalTaskId();
        String pageId = getView().getPageId();
        ISWCAppCache appCache = SWCAppCache
                .get(String.format(Locale.ROOT, "calResultCover_%s", calTaskId));

        String cachePersonDataKey = String
                .format(Locale.ROOT, "personSimpleData_%d_%s", calTaskId, pageId);
        String cacheProrationDataKey = String
                .format(Locale.ROOT, "prorationCoverData_%d_%s", calTaskId, pageId);
        String cacheProrationIdDataKey = String
                .format(Locale.ROOT, "resultCoverImportKey_%d_%s", calTaskId, pageId);
        appCache.remove(cachePersonDataKey);
        appCache.remove(cacheProrationDataKey);
        appCache.remove(cacheProrationIdDataKey);
    }

    private void checkAndCachePersonIdForImport(CalPayRollTask calPayRollTask) {
        // 检查可处理性并缓存数据
        Long taskId = calPayRollTask.getCalPayRollTaskId();
        Boolean taxCalEnable = TaxCalServiceHelper
                .getTaxCalEnableStatusByTaskId(calPayRollTask.getCalPayRollTaskId());
        // This is the task's own list, so the removals below change the persons the task object
        // carries.
        List<Long> calPersonsIdList = calPayRollTask.getCalPersons();
        if (taxCalEnable) {
            //启用了个税插件，则过滤一人一票已申报的数据
            Map<Long, String> declareStatusMap = CalResultCoverHelper
                    .getCalPersonTaxDeclareStatus(taskId, calPersonsIdList);
            logger.info("decareStatusMap:{}", declareStatusMap);
            // With tax calculation on, persons whose declare status is "1" are dropped; the key is
            // a Long, so List.remove(Object) removes by value, not by index.
            for (Map.Entry<Long, String> entry : declareStatusMap.entrySet()) {
                if (SWCStringUtils
                        .equals("1", entry.getValue())) {
                    calPersonsIdList.remove(entry.getKey());
                }
            }
        }

        // Filters to persons allowed for result cover under the tax setting and the permission app
        // id; an empty result returns without caching, and the import page still opens.
        List<Long> validPersonIdList = CalResultCoverHelper.getValidPersonIdList(calPersonsIdList,
                taxCalEnable, this.getCheckRightAppId("/UHMBBGZQ65X"));
        if (validPersonIdList.size() == 0) {
            return;
        }

        // 缓存人员ID
        try {
            // Ids are sorted for the task before caching, and the import reads them back under the
            // resultCoverImportKey entry for this page.
            validPersonIdList = CalResultCoverHelper.getSortedPersonIdList(validPersonIdList,
                    taskId);
            String appKey = String.format(Locale.ROOT, "calResultCover_%s", taskId);
            String cacheKey = String.format(Locale.ROOT, "resultCoverImportKey_%d_%s", taskId,
                    getView().getPageId());
            ISWCAppCache appCache = SWCAppCache.get(appKey);
            appCache.put(cacheKey, validPersonIdList);
        } catch (Exception exception) {
            logger.error("checkAndCachePersonIdForImport_error", exception);
            // Failure releases the task's lock for the current operation before rethrowing,
            // because no page will be opened to release it.
            PayrollTaskHelper.release("hsas_calpayrolltask",
                    String.valueOf(calPayRollTask.getCalPayRollTaskId()),
                    this.calPersonOperationEnum.getOperationKey());
            throw new KDBizException(ExceptionUtils.getFullStackTrace(exception));
        }
    }

    private boolean checkAndCacheProrationData(CalPayRollTask calPayRollTask, boolean needWarn, boolean selectAll) {
        // 检查可处理性并缓存数据
        Long taskId = calPayRollTask.getCalPayRollTaskId();
        Boolean taxCalEnable = TaxCalServiceHelper
                .getTaxCalEnableStatusByTaskId(calPayRollTask.getCalPayRollTaskId());
        List<Long> calPersonsIdList = calPayRollTask.getCalPersons();
        // Loads the calculation persons checked against the permission app id; null or empty means
        // nothing can be processed.
        DynamicObject[] calPersons = CalResultCoverHelper
                .getCalPersonData(calPersonsIdList, taskId, false, "2DXPSF5JTISP",
                        this.getCheckRightAppId("/UHMBBGZQ65X"));

        // With needWarn on, no person at all cancels the task with a tip.
        if (needWarn && (calPersons == null || calPersons.length == 0)) {
            String msg = ResManager.loadKDString("无可执行的数据。",
                    "CalPersonResultCoverOperateList_22", "swc-hsas-formplugin");
            calPayRollTask.setCancelEnum(CalPayRollTask.CancelEnum.Cancel);
            getView().showTipNotification(msg);
            return false;
        }

        List<DynamicObject> validCalPersonList = CalResultCoverHelper
                .checkValidCalPersonList(taskId, taxCalEnable, calPersons);
        // No person in an allowed status returns true when warnings are off, though nothing is
        // cached; with warnings on, a status message is shown and the task is cancelled.
        if (validCalPersonList.isEmpty()) {
            if (!needWarn) {
                return true;
            }
            showPersonStatusErrorMsg(calPayRollTask, taxCalEnable);
            return false;
        }
        // 读取有效人员的分段事件
        List<Long> validPersonIdList = validCalPersonList.stream().map(single -> single.getLong("id"))
                .collect(Collectors.toList());
        // Proration items are read for the task's calculation rule version, so a task without one
        // fails here and reaches the catch-less caller.
        DynamicObject task = CalPayrollTaskHelper.queryTaskInfoById(taskId);
        DynamicObject calRuleHisObj = task.getDynamicObject("calrulev");
        List<DynamicObject> personProrationItemList = CalResultCoverHelper.
                getProrationItemDataList(calRuleHisObj.getLong("id"),
                validPersonIdList, selectAll, taskId, this.getCheckRightAppId("/UHMBBGZQ65X"));
        // No proration events or coverable items follow the same rule: true when silent, otherwise
        // a tip and cancel.
        if (SWCListUtils.isEmpty(personProrationItemList)) {
            if (!needWarn) {
                return true;
            }
            String msg = ResManager.loadKDString("勾选的核算人员不存在分段事件或没有可覆盖的薪酬项目，无需做分段结果覆盖处理。",
                    "CalPersonResultCoverOperateList_6", "swc-hsas-formplugin");
            calPayRollTask.setCancelEnum(CalPayRollTask.CancelEnum.Cancel);
            getView().showTipNotification(msg);
            return false;
        }

        try {
            List<Map<String, String>> prorationItemCoverDataList = CalResultCoverHelper.
                    assembleProrationItemCoverDataList(taskId,
                            personProrationItemList, false);

            logger.info("prorationItemCoverDataList:{}", prorationItemCoverDataList);
            // Only on the proration result list are the cover rows narrowed further to the grid
            // rows the user ticked.
            String formId = ((IListView) this.getView()).getBillFormId();
            if (SWCStringUtils.equals(formId, "hsas_prorationresult")) {
                AbstractGrid.GridState gridState = ((ListView) this.getView()).getGridState();
                int[] selectedRowIndex = gridState.getSelectedRows();
                Integer currentPageIndex = gridState.getCurrentPageIndex();
                Integer pageRows = gridState.getPageRows();
                // Selected indexes count across all pages, while the page cache map is keyed by
                // the index within the page; for example page 3 with 50 rows gives start 100, and
                // selected row 105 looks up key "5".
                int startRowIndex = (currentPageIndex - 1) * pageRows;

                SWCPageCache swcPageCache = new SWCPageCache(getView());
                Map<String, String> indexIdStrMap = (Map<String, String>) swcPageCache.get("prorationListRowIndexIdStrMap", Map.class);
                logger.info("indexIdStrMap:{}", indexIdStrMap.toString());

                List<String> idStrList = new ArrayList<>(selectedRowIndex.length);
                // With no ticked grid rows, the list is kept whole and only the emptiness check
                // below applies.
                if (selectedRowIndex.length > 0) {
                    for (int rowIndex : selectedRowIndex) {
                        idStrList.add(indexIdStrMap.get((rowIndex - startRowIndex) + ""));
                    }
                    Iterator<Map<String, String>> iterator = prorationItemCoverDataList.iterator();
                    while (iterator.hasNext()) {
                        Map<String, String> next = iterator.next();
                        String idstr = next.get("idstr");
                        if (!idStrList.contains(idstr)) {
                            iterator.remove();
                        }
                    }
                }
                // If filtering left nothing, the task is cancelled with a tip asking the user to
                // select again.
                if (prorationItemCoverDataList.size() == 0) {
                    String msg = ResManager.loadKDString("勾选的数据均不允许分段结果覆盖，请重新勾选。",
                            "CalPersonResultCoverOperateList_26", "swc-hsas-formplugin");
                    calPayRollTask.setCancelEnum(CalPayRollTask.CancelEnum.Cancel);
                    getView().showTipNotification(msg);
                    return false;
                }
            }

            String appKey = String.format(Locale.ROOT, "calResultCover_%s", taskId);
            String cacheKey = String
                    .format(Locale.ROOT, "prorationCoverData_%d_%s", taskId, getView().getPageId());
            ISWCAppCache appCache = SWCAppCache.get(appKey);
            // Cover rows and valid person ids are cached before checkSelectAll runs, so they stay
            // cached even when that check returns false.
            appCache.put(cacheKey, prorationItemCoverDataList);

            String importPersonIdCacheKey = String
                    .format(Locale.ROOT, "resultCoverImportKey_%d_%s", taskId, getView().getPageId());
            appCache.put(importPersonIdCacheKey, validPersonIdList);
            // Returns true only when checkSelectAll allows it; otherwise control falls through to
            // cancel the task and return false.
            if (this.checkSelectAll(validPersonIdList, true)) {
                return true;
            }
        } catch (Exception exception) {
            logger.error("checkAndCacheProrationData_error", exception);
            PayrollTaskHelper.release("hsas_calpayrolltask",
                    String.valueOf(calPayRollTask.getCalPayRollTaskId()),
                    this.calPersonOperationEnum.getOperationKey());
            throw new KDBizException(ExceptionUtils.getFullStackTrace(exception));
        }

        calPayRollTask.setCancelEnum(CalPayRollTask.CancelEnum.Cancel);
        return false;
    }

    /**
     * Removes the salary item transfer, item index and search text entries for this task and page,
     * so a new manual cover starts without earlier selections.
     */
    private void cleanCache() {
        Long calTaskId = this.getCalTaskId();
        String cachePageId = this.getView().getPageId();
        ISWCAppCache appCache = SWCAppCache
                .get(String.format(Locale.ROOT, "calResultCover_%s", calTaskId));

        String cacheKey = String
                .format(Locale.ROOT, "salaryItemTransfer_%d_%s", calTaskId, cachePageId);
        String itemIndexcacheKey = String
                .format(Locale.ROOT, "itemIndex_%d_%s", calTaskId, cachePageId);
        String curSearchTextcacheKey = String
                .format(Locale.ROOT, "curSearchText_%d_%s", calTaskId, cachePageId);
        appCache.remove(cacheKey);
        appCache.remove(itemIndexcacheKey);
        appCache.remove(curSearchTextcacheKey);
    }

    /**
     * Stores this page's id under one key per task, so the last person list page on a task that
     * runs any operation here is the one recorded.
     */
    private void cachePageId() {
        Long calTaskId = this.getCalTaskId();
        String appKey = String.format(Locale.ROOT, "calResultCover_%s", calTaskId);
        ISWCAppCache appCache = SWCAppCache.get(appKey);
        String cacheKey = String.format(Locale.ROOT, "calPersonPageId_%d", calTaskId);
        appCache.put(cacheKey, getView().getPageId());
    }

    private void openImportingView(int total, String coverType) {
        IFormView view = this.getView();
        FormShowParameter showParameter = new FormShowParameter();
        // The import progress page closes with the IMPORTINGDATA action id, which triggers
        // refresh, lock release and cache cleanup in closedCallBack.
        showParameter.setFormId("hsas_resultcoverimportret");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        Long calTaskId = this.getCalTaskId();
        // Passes the same trace id that doImport used for the progress map, so the page can read
        // the progress that the pool thread updates.
        String traceId = this.getTraceId();
        Map<String, Object> params = Maps.newHashMapWithExpectedSize(2);
        params.put("taskId", calTaskId);
        params.put("traceId", traceId);
        params.put("total", total);
        params.put("coverType", coverType);
        showParameter.setCustomParams(params);
        showParameter.setCloseCallBack(new CloseCallBack(this, "importingData"));
        view.showForm(showParameter);
    }

    private void openImportPage(String coverType, boolean hasSelectedPersons) {
        // Gathers everything the import page needs to check and show the template: export
        // description, person sort columns, currency precision and task name.
        Long calTaskId = getCalTaskId();
        String pageId = getView().getPageId();
        Map<String, String> exportDescInfo = CalResultCoverHelper
                .assembleExportDescInfo(calTaskId);
        Map<String, String> personSortColumnMap = CalResultCoverHelper
                .assemblePersonSortColumnMap(calTaskId);
        Map<String, Object> taskMap = CalResultCoverHelper
                .getTaskCurrencyPrecision(calTaskId);
        //传递缓存中的计算结果模板ID
        String pageType = (String) this.getView().getFormShowParameter()
                .getCustomParam("pageType");
        ISWCAppCache appCache = SWCAppCache.get("hsas_calresulttpl_appcache");
        // A template id cached under "<pageId>_calResultTplCache" is passed only when non-empty,
        // letting the import page preselect that template.
        String calResultTplId = (String) appCache.get(pageId + "_calResultTplCache", String.class);

        // 打开结果导入页面
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("hsas_resultcoverimport");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCustomParam("taskId", calTaskId);
        formShowParameter.setCustomParam("pageId", pageId);
        formShowParameter.setCustomParam("exportDescInfo", exportDescInfo);
        formShowParameter
                .setCustomParam("precision", Integer.parseInt(taskMap.get("precision") + ""));
        formShowParameter.setCustomParam("personSortColumnMap", personSortColumnMap);
        formShowParameter.setCustomParam("coverType", coverType);
        formShowParameter.setCustomParam("taskName", taskMap.get("name"));
        formShowParameter.setCustomParam("traceId", getTraceId());
        formShowParameter.setCustomParam("pageType", pageType);
        // Tells the import page whether rows were ticked, so it can tell a partial import from one
        // over all cached persons.
        formShowParameter.setCustomParam("hasSelectedPersons", hasSelectedPersons);
        if (SWCStringUtils.isNotEmpty(calResultTplId)) {//核算结果页面选择单个数据模板覆盖导入，在导入页面默认选中数据模板
            formShowParameter.setCustomParam("calResultTplId", calResultTplId);
        }
        formShowParameter.setCloseCallBack(new CloseCallBack(this, IMPORTDATA));
        getView().showForm(formShowParameter);
    }

    private void openViewCoverDataList() {
        FormShowParameter showParameter = new FormShowParameter();
        // Uses the first valid task in the operation context; the base class is expected to have
        // filled it before dispatch.
        CalPayRollTask calPayRollTask = (CalPayRollTask) calPayRollTaskContext.getValidDatas().get(0);
        DynamicObject task = CalPayrollTaskHelper.queryTaskInfoById(
                calPayRollTask.getCalPayRollTaskId());
        DynamicObject calRuleHisObj = task.getDynamicObject("calrulev");
        // The page id is built from this page id and the task id, so repeating the operation
        // targets the same tab id instead of opening new ones.
        showParameter.setPageId("viewcoverdata" + getView().getPageId() + getCalTaskId());
        showParameter.setFormId("hsas_resultcoverdataview");
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setCustomParam("calRuleVid", calRuleHisObj.getLong("id"));
        showParameter.setCustomParam("personPageId", getView().getPageId());
        showParameter.setCustomParam("taskId", calPayRollTask.getCalPayRollTaskId());
        showParameter.setCustomParam("selectedPersonList", calPayRollTask.getCalPersons());
        String formId = ((IListView) this.getView()).getBillFormId();
        String pageType;
        // On the proration result list the page type is always "prorationResultDetailPage";
        // elsewhere it is taken from this page's parameters.
        if (SWCStringUtils.equals(formId, "hsas_prorationresult")) {
            pageType = "prorationResultDetailPage";
        } else {
            pageType = (String) this.getView().getFormShowParameter()
                    .getCustomParam("pageType");
        }
        showParameter.setCustomParam("pageType", pageType);
        CalStepHelper.setPageDrawer(this.getView(), showParameter);
        getView().showForm(showParameter);
    }

    private void openViewOpLogList() {
        FormShowParameter showParameter = new FormShowParameter();
        Long calTaskId = getCalTaskId();
        String pageId = getView().getPageId();

        // The task's calculation rule version decides which salary items the log page can show,
        // and precision and currency format the amounts.
        DynamicObject task = CalPayrollTaskHelper.queryTaskInfoById(calTaskId);
        CalResultCoverService coverService = new CalResultCoverService();
        long calRuleVid = task.getDynamicObject("calrulev").getLong("id");
        Map<Long, Map<String, String>> salaryItemMap = coverService.assembleCoverSalaryItemMap(calRuleVid);
        Map<String, Object> taskMap = CalResultCoverHelper.getTaskCurrencyPrecision(calTaskId);

        // Same tab id scheme as the cover data view, here with the "viewoplog" prefix.
        showParameter.setPageId("viewoplog" + pageId + calTaskId);
        showParameter.setFormId("hsas_retcoveroplog");
        showParameter.setCaption(ResManager.loadKDString("修改日志列表", "CalPersonResultCoverOperateList_0", "swc-hsas-formplugin"));
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setCustomParam("taskId", calTaskId);
        showParameter.setCustomParam("personPageId", pageId);
        showParameter
                .setCustomParam("precision", Integer.parseInt(taskMap.get("precision") + ""));
        showParameter.setCustomParam("currencyId", Long.parseLong(taskMap.get("currencyId") + ""));
        showParameter.setCustomParam("salaryItemMap", salaryItemMap);
        String formId = ((IListView) this.getView()).getBillFormId();
        String pageType;
        if (SWCStringUtils.equals(formId, "hsas_prorationresult")) {
            pageType = "prorationResultDetailPage";
        } else {
            pageType = (String) this.getView().getFormShowParameter()
                    .getCustomParam("pageType");
        }

        CalStepHelper.setPageDrawer(this.getView(), showParameter);
        showParameter.setCustomParam("pageType", pageType);
        getView().showForm(showParameter);
    }

    private String getTaskPeriodName(Long calTaskId){
        CalResultCoverService coverService = new CalResultCoverService();
        DynamicObject taskInfo = coverService.getCalTaskInfo(calTaskId);
        // Reads the period name through the task's period reference; the cover list shows it as a
        // caption value.
        String periodName = taskInfo.getString("period.name");
        return periodName;
    }

    private void openViewImportDataList() {
        ListShowParameter showParameter = new ListShowParameter();
        showParameter.setPageId("viewimportdata" + getView().getPageId() + getCalTaskId());
        showParameter.setFormId("bos_list");
        showParameter.setBillFormId("hsas_caltableimportlog");
        showParameter.setCustomParam("taskId", getCalTaskId());
        showParameter.setCustomParam("personPageId", getView().getPageId());
        // The "like" prefix matches bill numbers built by getCacheKey("hsas_calperson", pageId),
        // so only import logs from person list pages show up.
        QFilter filter = new QFilter("billno", "like", "IMPORT_hsas_calperson%");
        long userId = RequestContext.get().getCurrUserId();
        // Further limited to logs created by the current user for this task, so other users'
        // imports on the same task are hidden.
        filter.and("creator", "=", userId);
        filter.and("caltask", "=", getCalTaskId());
        ListFilterParameter listFilterParameter = new ListFilterParameter();
        listFilterParameter.setFilter(filter);
        showParameter.setListFilterParameter(listFilterParameter);
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        CalStepHelper.setPageDrawer(this.getView(), showParameter);
        getView().showForm(showParameter);
    }

    /**
     * The show parameter itself carries only taskId and personPageId; rule version, page id and
     * open type are written into the task's operation parameter map.
     */
    private void openSalaryItemTransView(CalPayRollTask calPayRollTask, String openType) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("hsas_coversalaryitem");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        // Closing the page routes to openCoverView, which uses the returned openType to decide
        // whether to go on to the cover list.
        showParameter.setCloseCallBack(new CloseCallBack(this, "hsas_coversalaryitem"));
        showParameter.setCustomParam("taskId",
                calPayRollTask.getCalPayRollTaskId());
        showParameter.setCustomParam("personPageId", getView().getPageId());
        Map<String, String> operationParam = calPayRollTask.getOperationParam();
        DynamicObject task = CalPayrollTaskHelper.queryTaskInfoById(
                calPayRollTask.getCalPayRollTaskId());
        DynamicObject calRuleHisObj = task.getDynamicObject("calrulev");
        operationParam.put("calRuleHisId", String.valueOf(calRuleHisObj.getLong("id")));
        operationParam.put("pageId", getView().getPageId());
        operationParam.put(SALARYITEM_COVER_OPEN_TYPE, openType);

        getView().showForm(showParameter);
    }

    private void openCaLResultCoverView(String type) {
        FormShowParameter showParameter = new FormShowParameter();
        // Cover type "1" opens the list in proration mode and "2" in result cover mode; on close,
        // closedCallBack refreshes and frees the lock and caches.
        showParameter.setFormId("hsas_calresultcoverlist");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCloseCallBack(new CloseCallBack(this, "hsas_calresultcoverlist"));
        CalPayRollTask calPayRollTask = (CalPayRollTask) this.getCalPayRollTaskContext()
                .getValidDatas().get(0);

        String pageId = this.getView().getPageId();
        Long taskId = calPayRollTask.getCalPayRollTaskId();
        String traceId = this.getTraceId();
        Map<String, Object> taskMap = CalResultCoverHelper
                .getTaskCurrencyPrecision(taskId);
        Map<String, String> personSortColumnMap = CalResultCoverHelper
                .assemblePersonSortColumnMap(taskId);
        showParameter.setCustomParam("taskId", taskId);
        showParameter
                .setCustomParam("precision", Integer.parseInt(taskMap.get("precision") + ""));
        showParameter.setCustomParam("currencyId", Long.parseLong(taskMap.get("currencyId") + ""));
        showParameter.setCustomParam("personPageId", pageId);
        showParameter.setCustomParam("coverType", type);
        showParameter.setCustomParam("taskName", calPayRollTask.getName());
        showParameter.setCustomParam("periodName", getTaskPeriodName(taskId));
        showParameter.setCustomParam("personSortColumnMap", personSortColumnMap);
        // The source is fixed to "1" for calls from this list, and sourcepage is passed on from
        // this page's own parameters.
        showParameter.setCustomParam("source", "1");
        showParameter.setCustomParam("traceId", traceId);
        showParameter.setCustomParam("currencyName", taskMap.get("currencyname") + "");
        showParameter.setCustomParam("sourcepage",
                getView().getFormShowParameter().getCustomParam("sourcepage"));
        getView().showForm(showParameter);
    }

    private boolean checkCalStatusAndCacheData(CalPayRollTask calPayRollTask, boolean needWarn, boolean selectAll, String appId) {
        // Clears any earlier person caches for this page first, so a rejected check leaves no
        // stale data for the cover list.
        cleanCachePersonData();
        // 检查可处理性并缓存数据
        Long taskId = calPayRollTask.getCalPayRollTaskId();
        // 校验该核算任务是否存在计算中或计算回滚中的数据
        if (this.checkDoingCalOrCancelTask(taskId)) {
            return false;
        }
        Boolean taxCalEnable = TaxCalServiceHelper
                .getTaxCalEnableStatusByTaskId(calPayRollTask.getCalPayRollTaskId());
        List<Long> calPersonsIdList = calPayRollTask.getCalPersons();
        // Persons are loaded with the permission app id passed in; with needWarn on, an empty
        // result cancels the task with a tip.
        DynamicObject[] calPersons = CalResultCoverHelper
                .getCalPersonData(calPersonsIdList, taskId, false, "2DXPSF5JTISP", appId);

        if (needWarn && (calPersons == null || calPersons.length == 0)) {
            String msg = ResManager.loadKDString("无可执行的数据。",
                    "CalPersonResultCoverOperateList_22", "swc-hsas-formplugin");
            calPayRollTask.setCancelEnum(CalPayRollTask.CancelEnum.Cancel);
            getView().showTipNotification(msg);
            return false;
        }

        List<DynamicObject> validCalPersonList = CalResultCoverHelper
                .checkValidCalPersonList(taskId, taxCalEnable, calPersons);
        // With warnings off, having no valid person still counts as a pass, though nothing is
        // cached.
        if (validCalPersonList.isEmpty()) {
            if (!needWarn) {
                return true;
            }
            showPersonStatusErrorMsg(calPayRollTask, taxCalEnable);
            return false;
        }
        List<Long> calPersonIdList = validCalPersonList.stream()
                .map(calPerson -> calPerson.getLong("id")).collect(Collectors.toList());
        // The select-all rule runs before the size limit; an unticked list over the default
        // threshold is cancelled here, after checkSelectAll has shown its own tip.
        if (!this.checkSelectAll(calPersonIdList, true)) {
            calPayRollTask.setCancelEnum(CalPayRollTask.CancelEnum.Cancel);
            return false;
        }

        // The 20000 person cap applies only when warnings are on and the caller did not ask for
        // select-all mode.
        if (needWarn && !selectAll) {
            if (validCalPersonList.size() > PERSON_SIZE) {
                String msg = ResManager.loadKDString("所选数据不能超过{0}行，请重新选择。",
                        "CalPersonResultCoverOperateList_21", "swc-hsas-formplugin", PERSON_SIZE);
                getView().showTipNotification(msg);
                calPayRollTask.setCancelEnum(CalPayRollTask.CancelEnum.Cancel);
                return false;
            }
        }
        try {
            assembleAndCacheCalPersonData(validCalPersonList, calPayRollTask, selectAll);
            return true;
        } catch (Exception exception) {
            logger.error("assembleAndCacheCalPersonData_error", exception);
            calPayRollTask.setCancelEnum(CalPayRollTask.CancelEnum.Cancel);
            // Caching failures cancel the task and release its lock for the current operation
            // before rethrowing the full stack trace.
            PayrollTaskHelper.release("hsas_calpayrolltask",
                    String.valueOf(taskId), this.calPersonOperationEnum.getOperationKey());
            throw new KDBizException(ExceptionUtils.getFullStackTrace(exception));
        }
    }

    private void showPersonStatusErrorMsg(CalPayRollTask calPayRollTask, Boolean taxCalEnable) {
        String msg;
        // The tax-enabled wording adds the condition that personal tax is not locked for the
        // completed and failed statuses.
        if (taxCalEnable) {
            msg = ResManager.loadKDString("只有核算状态为“未计算”、“税前计算完成”、“计算完成（且个税未锁定）”、“失败（且个税未锁定）”时，才允许结果覆盖。", "CalPersonResultCoverOperateList_3", "swc-hsas-formplugin");
        } else {
            msg = ResManager.loadKDString("只有核算状态为“未计算”、“税前计算完成”、“计算完成”、“失败”时，才允许结果覆盖。", "CalPersonResultCoverOperateList_1", "swc-hsas-formplugin");
        }
        // Cancels the task along with the message, so the caller only needs to return false.
        calPayRollTask.setCancelEnum(CalPayRollTask.CancelEnum.Cancel);
        getView().showErrorNotification(msg);
    }

    private Map<String, Map<String, String>> assembleAndCacheCalPersonData(List<DynamicObject> validCalPersonList,
                                                                           CalPayRollTask calPayRollTask, boolean selectAll) {
        Long taskId = calPayRollTask.getCalPayRollTaskId();
        // selectAll is passed on to the helper that builds the per-person simple data.
        Map<String, Map<String, String>> calPersonSimpleDataMap = CalResultCoverHelper
                .assembleCalPersonSimpleDataMap(validCalPersonList, taskId, selectAll);
        String appKey = String.format(Locale.ROOT, "calResultCover_%s", taskId);
        String cacheKey = String
                .format(Locale.ROOT, "personSimpleData_%d_%s", taskId, getView().getPageId());
        ISWCAppCache appCache = SWCAppCache.get(appKey);
        // Stored under personSimpleData_<taskId>_<pageId>, which cleanCachePersonData removes; the
        // returned map is not used by the only caller.
        appCache.put(cacheKey, calPersonSimpleDataMap);
        return calPersonSimpleDataMap;
    }

    private boolean cacheSumCoverData() {
        CalPayRollTask calPayRollTask = (CalPayRollTask) calPayRollTaskContext.getValidDatas().get(0);
        DynamicObject task = CalPayrollTaskHelper.queryTaskInfoById(calPayRollTask.getCalPayRollTaskId());
        // A task that cannot be found fails silently, and the caller then frees the lock and
        // caches.
        if(task==null){
            return false;
        }
        Long taskId = calPayRollTask.getCalPayRollTaskId();
        DynamicObject calRuleHisObj = task.getDynamicObject("calrulev");
        String curPageId = this.getView().getPageId();
        Map<String, Object> itemMap = CalResultCoverHelper
                .assembleCoverSalaryItemMap(calRuleHisObj.getLong("id"));

        // A rule with no coverable items returns false with no message of its own.
        if (itemMap.size() == 0) {
            return false;
        } else {
            List<Long> idList = calPayRollTask.getCalPersons();
            // Caps persons times items at 100000; for example 2000 persons by 60 items gives
            // 120000 and is rejected, while 1000 by 60 passes.
            if (idList.size() * itemMap.size() > 100000) {
                this.getView().showErrorNotification(ResManager.loadKDString(
                        "计算结果覆盖总数据超过100000，请减少选择的核算名单或者薪酬项目范围。",
                        "CalPersonResultCoverOperateList_27", "swc-hsas-formplugin"));
                return false;
            }

            // A LinkedHashMap keeps the helper's item order; each key must parse as a Long, and
            // the id and name are stored as strings for the transfer page.
            Map<Long, Map<String, String>> salaryItemMap = new LinkedHashMap<>(itemMap.size());
            for (Map.Entry<String, Object> obj : itemMap.entrySet()) {
                Map<String, String> map = salaryItemMap
                        .computeIfAbsent(Long.parseLong(obj.getKey()),
                                single -> new HashMap<>(2));
                map.put("itemid", obj.getKey());
                map.put("itemname", obj.getValue().toString());
            }
            // Its result is not used; what gets cached is whatever the helper leaves in
            // salaryItemMap.
            CalResultCoverHelper
                    .assembleSalaryItemData(salaryItemMap);
            ISWCAppCache appCache = SWCAppCache
                    .get(String.format(Locale.ROOT, "calResultCover_%s", taskId));
            String cacheKey = String
                    .format(Locale.ROOT, "salaryItemTransfer_%d_%s", taskId, curPageId);
            // Stored under salaryItemTransfer_<taskId>_<pageId>, the same key cleanCache removes
            // before the next manual cover.
            appCache.put(cacheKey, salaryItemMap);
            return true;
        }
    }

    private void doRollbackOrReCalAfterImport(Map<Long, List<Long>> importData, Long taskId, boolean isReCal) {
        // Null or empty import data returns at once, so no rollback or recalculation runs.
        if (importData == null || importData.isEmpty()) {
            return;
        }
        // 初始化人员id，薪酬项目id
        Map<Long, Set<Long>> changeItemMap = new HashMap<>(importData.size());
        Set<Long> salaryItemIdSet = new HashSet<>(16);
        for (Map.Entry<Long, List<Long>> entry : importData.entrySet()) {
            Long calPeronId = entry.getKey();
            List<Long> itemIdList = entry.getValue();
            // Item lists become sets, so an item imported twice for the same person counts once;
            // all item ids are also pooled for the block lookup.
            changeItemMap.put(calPeronId, new HashSet<>(itemIdList));
            salaryItemIdSet.addAll(itemIdList);
        }
        // 查询人员的核算状态和薪酬项目的计算分块
        Map<Long, String> personStatusMap = CalResultCoverHelper
                .getCalPersonCalStatusMap(changeItemMap.keySet());
        // The current calculation status of each person and the calculation block of each item
        // decide, in the helper, who must be rolled back or recalculated.
        Map<Long, String> salaryItemCalBlockMap = CalResultCoverHelper.getSalaryItemCalBlockMap(salaryItemIdSet);

        if (!isReCal) {
            Set<Long> calPersonIdSet = CalResultCoverHelper.getCancelCalListForResultCover(changeItemMap,
                    personStatusMap, salaryItemCalBlockMap);
            // Rollback runs only for the persons the helper selects from changed items, statuses
            // and blocks; others keep their results.
            CalResultCoverHelper.doCalBack(taskId, new ArrayList<>(calPersonIdSet));
            return;
        }
        Set<Long> calPersonIdSet = CalResultCoverHelper.getReCalListForResultCover(changeItemMap, personStatusMap);

        // For recalculation the split object gets each person's changed items and their blocks,
        // and the view, the first valid task and the permission app id go to the recalculation.
        CalResultCalPersonSplit calResultCalPersonSplit = new CalResultCalPersonSplit(changeItemMap,
        salaryItemCalBlockMap);
        CalResultCoverHelper.doReCal(getView(), taskId, new ArrayList<>(calPersonIdSet),
        (CalPayRollTask) this.getCalPayRollTaskContext().getValidDatas().get(0), this.getCheckRightAppId("/UHMBBGZQ65X"),
        calResultCalPersonSplit);
    }

    private boolean checkSelectAll(List<Long> calPersonIdList, boolean checkThreshold) {
        // Any ticked row returns true at once; the threshold and messages apply only when nothing
        // is ticked.
        ListSelectedRowCollection listSelectedData = ((ListView) this.getView())
                .getSelectedRows();
        if (!CollectionUtils.isNotEmpty(listSelectedData)) {
            // No ticked rows and an empty id list also returns true, with no message.
            if (!CollectionUtils.isEmpty(calPersonIdList)) {
                //计算结果覆盖默认操作全部数据或所选数据
                if (checkThreshold && calPersonIdList.size() > CalResultCoverHelper.getDefaultSelectAllThreshold()) {
                    this.getView().showTipNotification(
                            ResManager.loadKDString("请选择要执行的数据。",
                                    "CalPersonResultCoverOperateList_28",
                                    "swc-hsas-formplugin"));
                    return false;
                } else {
                    // Within the threshold the operation goes ahead on all persons, with a tip
                    // saying so.
                    String msg = ResManager
                            .loadKDString("未勾选数据时默认操作全部数据。",
                                    "CalPersonCalOperateList_15",
                                    "swc-hsas-formplugin");
                    this.getView().showTipNotification(msg);
                    return true;
                }
            }
            return true;
        }
        return true;
    }

}
