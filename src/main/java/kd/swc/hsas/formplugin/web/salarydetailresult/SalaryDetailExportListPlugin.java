/*
 * Exports the salary detail result list of one payroll calculation task to an Excel file after the
 * export operation succeeds. The list view's filters and selected rows, the bound result template
 * (or the task's salary items when none is bound), the header map and the currency display flag
 * are gathered on the request thread. A background thread then streams the rows into a shared
 * sheet, with one pooled job per page, and a CountDownLatch tracks the finished pages. Once all
 * pages are done, a total row is added, columns are sized, and the file is uploaded. Progress and
 * the download URL go to the page cache, a progress form and a floating background task, all keyed
 * by the same download task id.
 */
package kd.swc.hsas.formplugin.web.salarydetailresult;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.MessageFormat;
import java.time.LocalDate;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.param.CustomParam;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.inte.api.IInteService;
import kd.bos.list.BillList;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.bos.url.UrlService;
import kd.bos.util.FileNameUtils;
import kd.bos.util.StringUtils;
import kd.hr.hbp.business.bgtask.HRBackgroundTaskHelper;
import kd.hr.hbp.business.service.diff.HRPlugInProxyFactory;
import kd.hr.hbp.business.service.diff.HRPluginProxy;
import kd.sdk.swc.hsas.business.extpoint.payroll.ISalaryDetailResultExportExtPlugin;
import kd.sdk.swc.hsas.common.events.salarydetailresultexport.AfterBuildHeadEventArgs;
import kd.swc.hsas.business.cal.export.SWCExportDataHelper;
import kd.swc.hsas.business.cal.helper.CalPersonListHelper;
import kd.swc.hsas.business.salarydeatilresult.export.SalaryDetailResultExportHelper;
import kd.swc.hsas.business.salarydeatilresult.helper.SalaryDetailResultListHelper;
import kd.swc.hsas.business.salarydeatilresult.service.SalaryDetailResultListService;
import kd.swc.hsas.business.salaryresultlist.service.HSASCalResultTplService;
import kd.swc.hsas.common.utils.TaskUtil;
import kd.swc.hsas.common.vo.CalTableExportProgressInfo;
import kd.swc.hsas.formplugin.web.salarydetailresult.dto.SalaryResultTplExportDto;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.threadpool.SWCThreadPoolFactory;
import kd.swc.hsbp.business.url.SWCURLHelper;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.cache.SWCPageCache;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.commons.lang3.time.StopWatch;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.xssf.streaming.SXSSFCell;
import org.apache.poi.xssf.streaming.SXSSFRow;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

/**
 * Form plugin on the calculation person list; all export state is passed through locals and
 * lambdas, so the instance holds no mutable fields.
 */
public final class SalaryDetailExportListPlugin extends AbstractCalPersonViewBaseListPlugin {
    private static final Log logger = LogFactory.getLog(SalaryDetailExportListPlugin.class);
    /**
     * Operation key that triggers the export in afterDoOperation.
     */
    private static final String EXPORT = "donothing_export";
    /**
     * Page cache key prefix; the download task id is appended so parallel exports from one page
     * keep separate progress values.
     */
    private static final String PROGRESS = "progress";
    /**
     * Page cache key prefix for the count of exported rows, suffixed with the download task id
     * like PROGRESS.
     */
    private static final String COMPLETE = "complete";
    private static final String MODULE_NAME = "swc-hsas-formplugin";

    /**
     * Starts the export only when the operation produced a result, that result reports success,
     * and the key is the export key; a null result or any other operation is ignored.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        String opKey = args.getOperateKey();
        OperationResult operationResult = args.getOperationResult();
        if (operationResult == null) {
            return;
        }
        if (operationResult.isSuccess() && EXPORT.equals(opKey)) {
            doExport();
        }
    }

    private void doExport() {
        logger.info("start to export SalaryDetailResult info!");
        HSASCalResultTplService service = new HSASCalResultTplService();
        // A BillList bound to the current view is built here only to read the rows the user
        // selected.
        BillList billListAp = new BillList();
        billListAp.setKey("billlistap");
        billListAp.setEntityId("hsas_calperson");
        ListView listView = (ListView) this.getView();
        billListAp.setBillFormId(listView.getBillFormId());
        billListAp.setView(listView);
        ListSelectedRowCollection selectedRows = billListAp.getSelectedRows();
        int size = selectedRows.size();
        long[] selectRows = new long[size];
        for (int index = 0; index < size; ++index) {
            // Each selected row's primary key is cast to Long, so the list is expected to use
            // numeric ids.
            selectRows[index] = (Long) (selectedRows.get(index)).getPrimaryKeyValue();
        }

        Long calTaskId = ((Long) this.getView().getFormShowParameter().getCustomParam("payrolltaskdataid"));
        List<QFilter> filterList = ((BillList) this.getView().getControl("billlistap")).generalFilterParameter()
                .getQFilters();
        // Selected ids are combined with the list's current filters, so the export count and data
        // queries see the same rows the list shows.
        QFilter[] filters = this.getQueryFilters(filterList, selectRows);

        ISWCAppCache appCache = SWCAppCache.get("hsas_calresulttpl_appcache");
        String parentPageId = this.getView().getPageId();
        // The template id is cached under the parent page id plus a suffix; without a cached entry
        // the export silently stops.
        Long calResultTplId = (Long) appCache.get(parentPageId + "_calResultTplCache", Long.class);
        if (calResultTplId == null) {
            return;
        }

        String pageId = this.getView().getPageId();
        SalaryDetailResultListHelper tplHelper = new SalaryDetailResultListHelper();
        DynamicObject taskInfo = this.getTaskInfo(calTaskId);
        // A task id that matches no payroll task also ends the export with no message.
        if (SWCObjectUtils.isEmpty(taskInfo)) {
            return;
        }

        Map<String, Map<String, Object>> gridItemInfo = null;
        Map<String, String> calPersonInfo = null;
        // 未绑定模板导出
        if (calResultTplId == 0) {
            gridItemInfo = tplHelper.getSalaryItemByCalTaskId(calTaskId);
            String calListViewIdStr = (String) this.getView().getFormShowParameter().getCustomParam("calListViewVid");
            calPersonInfo = tplHelper.getCalPersonTplInfo(calTaskId, calListViewIdStr, this.getView());
        } else {
            // 绑定模板导出
            gridItemInfo = tplHelper.getCalResultTplInfo(calResultTplId, this.getView(), calTaskId);
            calPersonInfo = tplHelper.getCalPersonListInfo(calResultTplId, this.getView());
        }

        logger.info("export get gridItemInfo is:{}", gridItemInfo);
        logger.info("export get calPersonInfo is:{}", calPersonInfo);

        // Headers are built from both the item and person maps, so later column positions follow
        // this map's order.
        Map<String, String> headers = tplHelper.getExportHeaders(false, gridItemInfo, calPersonInfo, calResultTplId);
        logger.info("export get getExportHeaders is:{}", headers);

        // Currency is shown only if both the user's currency format and the console flag allow it.
        Boolean showCurrency = Boolean.TRUE;
        IInteService inteService = ServiceFactory.getService(IInteService.class);

        Map<String, String> currencyFormat = inteService.getCurrencyFormat(RequestContext.get().getCurrUserId());
        if (currencyFormat != null) {
            String cnyShowPrefix = currencyFormat.get("cnyShowPrefix");
            // Only the prefix value "3" turns currency off here; a missing format map leaves it
            // on.
            if ("3".equals(cnyShowPrefix)) {
                // 不显示币别
                showCurrency = Boolean.FALSE;
            } else {
                showCurrency = Boolean.TRUE;
            }
        }

        // 控制台选择显示币别
        SWCPageCache pageCache = new SWCPageCache(this.getView());
        if (showCurrency) {
            // The console choice is read from the page cache; an absent entry counts as off.
            showCurrency = (Boolean) pageCache.get("showcurrency", Boolean.class);
            if (showCurrency == null) {
                showCurrency = Boolean.FALSE;
            }
        }
        logger.info("export get showCurrency is:{}", showCurrency);

        // Sort order saved by the list, passed on to every page query so pages split the rows in
        // the same order.
        String orderStr = (String) pageCache.get("orderStr", String.class);
        logger.info("export get orderStr is:{}", orderStr);
        SalaryResultTplExportDto.Builder builder = new SalaryResultTplExportDto.Builder();
        builder.setFilters(filters).setCalTaskId(calTaskId).setGridItemInfo(gridItemInfo).setTaskInfo(taskInfo)
                .setHeaders(headers).setService(service).setPageId(pageId).setShowCurrency(showCurrency);
        // One id ties together the progress form, page cache keys, background task and app cache
        // entry for this export.
        String downLoadTaskId = TaskUtil.getExportTaskID();

        logger.info("export get downLoadTaskId is:{}", downLoadTaskId);

        doExport(builder, downLoadTaskId, calPersonInfo, orderStr);
    }

    /**
     * Counts the rows, opens the progress UI, and hands the workbook build to a background thread;
     * this method returns before any row is written.
     */
    private void doExport(SalaryResultTplExportDto.Builder builder, String downLoadTaskId,
                          Map<String, String> calPersonInfo, String orderStr) {
        // 一次从数据库读取的数据量
        Integer batchSize = null;
        try {
            String systemParamKey = "SWC_HSAS_SALARYDETAILRESULT_EXPORT_BATCHSIZE";
            CustomParam customParam = new CustomParam();
            customParam.getSearchKeySet().add(systemParamKey);

            Map<String, String> systemParam = SystemParamServiceHelper.loadCustomParameterFromCache(customParam);
            // A missing system parameter falls back to "300".
            String batchSizeStr = MapUtils.getString(systemParam, systemParamKey, "300");
            batchSize = Integer.parseInt(batchSizeStr);
        } catch (Exception e) {
            logger.error("batch_query_system param error!", e);
            batchSize = Integer.valueOf("300");
        } finally {
            // Keeps batchSize non-null whatever path the try block took.
            if (batchSize == null) {
                batchSize = Integer.valueOf("300");
            }
        }

        SalaryResultTplExportDto dto = builder.build();
        SalaryDetailResultListService service = new SalaryDetailResultListService();
        QFilter[] filters = dto.getFilters();
        // The flag picks which result entity is counted and queried.
        boolean isUserQueryFlag = CalPersonListHelper.isUseTransQuery();
        String billName = CalPersonListHelper.getCalResultBillType(isUserQueryFlag);
        // 总数据量
        int totalElements = (int) ORM.create().count("BusinessDataServiceHelper.load", billName, filters);
        // 并发次数
        int totalPages = (int) Math.ceil(totalElements * 1.0 / batchSize);

        // Each page job counts the latch down once in its finally block, whether or not it failed.
        CountDownLatch countDownLatch = new CountDownLatch(totalPages);
        String floatingTaskId = openExportProgressBar(totalElements, totalPages, countDownLatch, downLoadTaskId);
        Long calTaskId = dto.getCalTaskId();
        DynamicObject taskInfo = dto.getTaskInfo();
        Map<String, Map<String, Object>> gridItemInfo = dto.getGridItemInfo();
        Map<String, String> headers = dto.getHeaders();
        LocalDate now = LocalDate.now();
        // Zero-padded month then day, e.g. March 5 gives "0305", appended to the file and sheet
        // name.
        String date = String.format(Locale.ROOT, "%02d", now.getMonthValue())
                + String.format(Locale.ROOT, "%02d", now.getDayOfMonth());
        String fileName = MessageFormat.format(
                ResManager.loadKDString("薪资明细结果表导出_{0}_{1}", "SalaryDetailExportListPlugin_0", MODULE_NAME, new Object[0]),
                taskInfo.getString("name"), date);
        // Captured here because the pool threads have no request context of their own; each one
        // copies it before calling services.
        RequestContext ctx = RequestContext.get();
        CalTableExportProgressInfo progressInfo = new CalTableExportProgressInfo();
        progressInfo.setFloatingTaskId(floatingTaskId);
        Boolean isShowCurrency = dto.getShowCurrency();
        // Shared by all page jobs, which add per-column running values; concurrent access is why
        // it is a ConcurrentHashMap.
        Map<String, Object> totalValMap = new ConcurrentHashMap<>(16);
        // The currency of the task's payroll group version is handed to every page query.
        DynamicObject currencyObj = taskInfo.getDynamicObject("payrollgroupv.currency");

        // Column widths shared by the head, content and total writers; writes from page jobs
        // happen under the lock below.
        Map<Integer, Integer> columnWidthMap = new HashMap<>(headers.size());
        logger.info("salarydetailresult export batchSize is:{}", batchSize);
        int rowAccessWindowSize = batchSize;
        int pageSize = batchSize;

        // The whole workbook build runs once on this pool, so the request thread is free to show
        // the progress form.
        ThreadPools.executeOnce("EXPORT_EXCEL_POOL_ASYNC", () -> {
            try {
                RequestContext.copyAndSet(ctx);
                StopWatch stopWatch = new StopWatch();
                stopWatch.start();
                logger.info("starting export data: {}", stopWatch.toString());
                // The row window equals the batch size; try-with-resources closes the workbook and
                // releases its temp data even on failure.
                try (SXSSFWorkbook wb = new SXSSFWorkbook(rowAccessWindowSize)) {
                    SXSSFSheet sheet = wb.createSheet();
                    // -1 keeps every row in memory, so pages that finish out of order can still
                    // write rows above ones written before them.
                    sheet.setRandomAccessWindowSize(-1);
                    wb.setSheetName(0, fileName);
                    SalaryDetailResultExportHelper helper = new SalaryDetailResultExportHelper();
                    // Summary rows about the task start at row 0; the head starts one row after
                    // the returned index, leaving a blank row.
                    int rowIndex = helper.writeAbstractRows(sheet, taskInfo, columnWidthMap, 0);
                    logger.info("export get rowindex columnWidthMap is:{}, rowIndex is:{}", columnWidthMap, rowIndex);
                    rowIndex = helper.write2ExportHead(sheet, headers, gridItemInfo, columnWidthMap, rowIndex + 1);
                    AfterBuildHeadEventArgs arg = new AfterBuildHeadEventArgs(sheet, taskInfo, gridItemInfo, headers,
                            rowIndex);
                    // An extension may add rows after the head; the data start row is whatever
                    // index the event args hold afterwards.
                    rowIndex = invokeAfterBuildHead(arg);

                    final int currRowIndex = rowIndex;
                    // One lock serializes all page writes into the sheet, since a POI workbook is
                    // not safe for concurrent writes.
                    ReentrantLock lock = new ReentrantLock();
                    for (int pageIndex = 0; pageIndex < totalPages; pageIndex++) {
                        final int currentPage = pageIndex;
                        // Each page gets its own job; queries run in parallel and only the write
                        // step is serialized.
                        SWCThreadPoolFactory.getCalresultExportNewThreadpool().execute(() -> {
                            try {
                                RequestContext.copyAndSet(ctx);
                                long startTime = System.currentTimeMillis();
                                // The query uses the same page index and size as the row offset
                                // below, so a page's rows land in their own block.
                                List<Map<String, Object>> data = service.getExportData(filters, gridItemInfo, calTaskId,
                                        calPersonInfo, isShowCurrency, currencyObj, currentPage, pageSize, totalValMap,
                                        orderStr);
                                logger.info("query and build all salary data use time:{}",
                                        System.currentTimeMillis() - startTime);

                                lock.lock();
                                // Example: with 300 rows per page and data starting at row 8, page
                                // 2 starts at row 608.
                                helper.write2ExportContent(sheet, currentPage * pageSize + currRowIndex, null, null,
                                        data, headers, gridItemInfo, columnWidthMap, false);
                                logger.info("export write export data end");
                            } catch (Exception e) {
                                logger.error("CalTableExportPlugin.doExportAll.error. ", e);
                                // The failure is logged and rethrown in the pool thread, but the
                                // finally block still counts the latch down and reports progress.
                                throw new KDBizException(ExceptionUtils.getFullStackTrace(e));
                            } finally {
                                if (lock.isHeldByCurrentThread()) {
                                    lock.unlock();
                                }
                                countDownLatch.countDown();
                                // The page cache is opened through the plugin's view from a pool
                                // thread, so the view must still be reachable when each page ends.
                                SWCPageCache pageCache = new SWCPageCache(SalaryDetailExportListPlugin.this.getView());
                                // Example: 3 pages with 2 still pending gives (3 - 2) * 100 / 3 =
                                // 33.33 after rounding to two places.
                                double percent = (totalPages - countDownLatch.getCount()) * 100.0 / totalPages;
                                double progress = BigDecimal.valueOf(percent)
                                        .setScale(2, RoundingMode.HALF_EVEN).doubleValue();
                                long complete = 0;
                                // Under 100 rows the full count is reported at the first finished
                                // page; otherwise finished pages times page size, capped at the
                                // total, e.g. 3 * 300 = 900 becomes 650.
                                if (totalElements < 100) {
                                    complete = totalElements;
                                } else {
                                    complete = (totalPages - countDownLatch.getCount()) * pageSize;
                                    if (complete > totalElements) {
                                        complete = totalElements;
                                    }
                                }
                                pageCache.put(SalaryDetailExportListPlugin.PROGRESS + downLoadTaskId, progress);
                                pageCache.put(SalaryDetailExportListPlugin.COMPLETE + downLoadTaskId, complete);
                                pageCache.saveChanges();
                                logger.info("export write getFloatingCustom start");
                                Map<String, Object> customData = SalaryDetailExportListPlugin.this
                                        .getFloatingCustom(downLoadTaskId);
                                logger.info("export write getFloatingCustom end");
                                // 反馈任务进度
                                HRBackgroundTaskHelper.getInstance().feedbackProgress(floatingTaskId, (int) progress, "",
                                        customData);
                                // Completion is reported by flushAll once the file is uploaded.
                                logger.info("export write feedbackProgress end");

                                // Progress is also written to the shared task cache keyed by the
                                // download task id.
                                TaskUtil.addTaskInfoToCache(progressInfo, totalElements, progress, (int) complete,
                                        downLoadTaskId);
                                logger.info("export write addTaskInfoToCache end");
                            }
                        });
                    }

                    // Waits at most 30 minutes for all pages; on timeout no total row is written,
                    // no file is uploaded, and the thread just ends.
                    boolean await = countDownLatch.await(30, TimeUnit.MINUTES);
                    if (await) {
                        Map<String, Object> totalRowMap = new HashMap<>(16);
                        List<Map<String, String>> headList = helper.HeadMapToListMap(headers, gridItemInfo);
                        // 首列设置为合计
                        totalRowMap.put(headList.get(0).get("key"), ResManager
                                .loadKDString("合计", "SalaryDetailResultListService_0", "swc-hsas-business", new Object[0]));
                        for (Map.Entry<String, Object> entry : totalValMap.entrySet()) {
                            String key = entry.getKey();
                            // Keys ending in "_sign" are copied as they are and later used for the
                            // cell style and format.
                            if (key.endsWith("_sign")) {
                                totalRowMap.put(key, entry.getValue());
                                continue;
                            }

                            // Other keys drop their last "_" suffix and are summed into that
                            // column, e.g. "item_1" and "item_2" both add into "item"; null values
                            // are skipped.
                            String columnKey = key.substring(0, key.lastIndexOf('_'));
                            if (entry.getValue() == null) {
                                continue;
                            }
                            BigDecimal totalVal = (BigDecimal) totalRowMap.get(columnKey);
                            if (totalVal == null) {
                                totalVal = BigDecimal.ZERO;
                            }
                            totalVal = totalVal.add((BigDecimal) entry.getValue());
                            totalRowMap.put(columnKey, totalVal);
                        }

                        // Data rows occupy currRowIndex up to currRowIndex + totalElements - 1, so
                        // totals go in the first row after the data.
                        final int beginIndex = totalElements + currRowIndex;
                        SXSSFRow contentRow = sheet.createRow(beginIndex);
                        logger.info("export start total headList start");
                        SXSSFCell columnCell;
                        Map<String, CellStyle> cellStyleMap = new HashMap<>(16);
                        for (int columnIndex = 0; columnIndex < headList.size(); columnIndex++) {
                            columnCell = contentRow.createCell(columnIndex);
                            String key = headList.get(columnIndex).get("key");
                            if (null == key) {
                                continue;
                            }

                            Object value = totalRowMap.get(key);
                            // Columns with no total, and the null-key check above, leave an empty
                            // cell.
                            if (value == null) {
                                continue;
                            }

                            String dataType = "";
                            // The label string is written as text and every summed value as an
                            // amount.
                            if (value instanceof String) {
                                dataType = "text";
                            } else {
                                dataType = "amount";
                            }
                            if (value != null) {
                                logger.info("export start total getColumnWidth start");
                                int columnWidth = SalaryDetailResultExportHelper.getColumnWidth(String.valueOf(value));
                                // Widens the column when the total's text needs more room than the
                                // content already written.
                                if (columnWidth > columnWidthMap.get(columnIndex)) {
                                    columnWidthMap.put(columnIndex, columnWidth);
                                }
                                logger.info("export start total getColumnWidth end");
                            }

                            logger.info("export start total getItemInfo start");
                            Map<String, Object> itemInfo = SalaryDetailResultExportHelper.getItemInfo(gridItemInfo, key);
                            String sign = (String) totalRowMap.get(key + "_sign");
                            String cellStyleKey = SalaryDetailResultExportHelper.getCellStyleKey(itemInfo, sign);
                            // Styles are cached by key so cells with the same item info and sign
                            // share one CellStyle instead of creating one per cell.
                            CellStyle defaultStyle = cellStyleMap.get(cellStyleKey);
                            if (defaultStyle == null) {
                                defaultStyle = SalaryDetailResultExportHelper.getDefaultCellStyle(itemInfo, sign, wb);
                                cellStyleMap.put(cellStyleKey, defaultStyle);
                            }
                            Integer scale = Integer.valueOf(0);
                            boolean isNeedConvert = false;
                            Long dataRoundId = 0L;
                            if (itemInfo != null) {
                                scale = (Integer) itemInfo.get("scale");
                                dataRoundId = MapUtils.getLong(itemInfo, "dataroundId");
                            }
                            // Conversion is switched on by a scale above 12 or a sign that
                            // contains "#"; the helper then formats the value in that mode.
                            if (scale != null && scale > 12) {
                                isNeedConvert = true;
                            }
                            if (SWCStringUtils.isNotEmpty(sign) && sign.contains("#")) {
                                isNeedConvert = true;
                            }

                            SalaryDetailResultExportHelper.parseCellValue(columnCell, value, dataType, isNeedConvert,
                                    sign, scale, dataRoundId);
                            columnCell.setCellType(SalaryDetailResultExportHelper.getCellType(dataType, isNeedConvert));
                            columnCell.setCellStyle(defaultStyle);
                        }

                        // Widths collected from head, content and totals are applied before
                        // flushAll scales them.
                        for (int columnIndex = 0; columnIndex < headList.size(); columnIndex++) {
                            Integer columnWidth = columnWidthMap.get(columnIndex);
                            if (columnWidth != null) {
                                sheet.setColumnWidth(columnIndex, columnWidth);
                            }
                        }

                        logger.info("export start flushAll start");
                        // Called only after every page counted down, so the reported percent is
                        // 100 unless the latch count is still above zero.
                        flushAll(headers, sheet, fileName, totalPages, stopWatch, countDownLatch,
                                downLoadTaskId, progressInfo, totalElements);
                        logger.info("export start flushAll end");
                    }

                } catch (Exception e) {
                    logger.error("CalTableExportPlugin.SXSSFWorkbook.error. ", e);
                    throw new KDBizException(ExceptionUtils.getFullStackTrace(e));
                }
            } catch (Exception e) {
                // Any failure, including the rethrown KDBizException, ends here and is only
                // logged; the progress form is not told of it.
                logger.error("export error：", e);
            }

        });

    }

    /**
     * Builds a plugin proxy around the default export extension and calls afterBuildHead through
     * callReplaceIfPresent, then returns the row index held in the args after that call, which is
     * where data rows begin.
     */
    private int invokeAfterBuildHead(AfterBuildHeadEventArgs arg) {
        ISalaryDetailResultExportExtPlugin iSalaryDetailResultExportPlugin = new SalaryDetailResultExportExtPlugin();
        HRPluginProxy<ISalaryDetailResultExportExtPlugin> hrPluginProxy = HRPlugInProxyFactory.create(
                iSalaryDetailResultExportPlugin,
                ISalaryDetailResultExportExtPlugin.class,
                "kd.sdk.swc.hsas.business.extpoint.payroll.ISalaryDetailResultExportExtPlugin",
                null);
        hrPluginProxy.callReplaceIfPresent(extPlugin -> {
            ((ISalaryDetailResultExportExtPlugin) extPlugin).afterBuildHead(arg);
            return null;
        });
        return arg.getCurrRowIndex();
    }

    /**
     * 调整列宽、写出文件并反馈导出进度
     *
     * @throws IOException
     */
    private void flushAll(Map<String, String> headers, SXSSFSheet sheet, String fileName, int totalPages,
                          StopWatch stopWatch, CountDownLatch countDownLatch, String downLoadTaskId,
                          CalTableExportProgressInfo progressInfo, int totalElements) throws IOException {
        // Sizes columns, uploads the workbook, and reports final progress; it runs on the
        // background thread after the latch wait.
        List<Map<String, String>> headList = SWCExportDataHelper.HeadMapToListMap(headers);
        // 255 * 128 = 32640 is the cap; e.g. width 3000 becomes 12000, while 9000 would be 36000
        // and is cut to 32640.
        int maxWidth = 255 * 128;
        for (int i = 0; i < headList.size(); i++) {
            int columnWidth = sheet.getColumnWidth(i) * 4 > maxWidth ? maxWidth : sheet.getColumnWidth(i) * 4;
            sheet.setColumnWidth(i, columnWidth);
        }
        // The URL is produced before progress is reported, so a failed upload throws before any
        // completion state is stored.
        String url = safeWriteFile(sheet.getWorkbook(), fileName);
        SWCPageCache pageCache = new SWCPageCache(this.getView());
        Double percent;
        // With no pages the export counts as fully done.
        if (totalPages <= 0) {
            percent = 100.00;
        } else {
            percent = (totalPages - countDownLatch.getCount()) * 100.0 / totalPages;
        }

        // 反馈任务进度
        String floatingTaskId = progressInfo.getFloatingTaskId();
        if (!StringUtils.isEmpty(floatingTaskId)) {
            Map<String, Object> customData = getFloatingCustom(downLoadTaskId);
            HRBackgroundTaskHelper.getInstance().feedbackProgress(floatingTaskId, percent.intValue(), "",
                    customData);
        }

        // The URL and final counts are stored only when the percent reaches 100; the progress form
        // reads them by the download task id.
        if (percent.intValue() >= 100) {
            pageCache.put("url" + downLoadTaskId, url);
            pageCache.put(PROGRESS + downLoadTaskId, percent);
            pageCache.put(COMPLETE + downLoadTaskId, totalElements);
            pageCache.saveChanges();
            progressInfo.setUrl(url);

            // 反馈任务完成状态
            if (!StringUtils.isEmpty(floatingTaskId)) {
                HRBackgroundTaskHelper.getInstance().feedbackStatus(floatingTaskId,
                        "COMPLETED", "", null);
            }
        }
        double progress = BigDecimal.valueOf(percent).setScale(2, RoundingMode.HALF_EVEN).doubleValue();
        // The task cache always gets the full row count as completed here, even when the percent
        // is below 100.
        TaskUtil.addTaskInfoToCache(progressInfo, totalElements, progress, totalElements, downLoadTaskId);
        stopWatch.stop();
        logger.info("ending export data: {},countdown: {}", stopWatch.toString(), countDownLatch.getCount());
    }

    /**
     * Writes the whole workbook into an in-memory byte array, uploads it as "<name>.xlsx", and
     * returns the URL after SWCURLHelper.getSafeUrl processes it; any failure is rethrown as
     * KDBizException with the full stack trace.
     */
    public String safeWriteFile(SXSSFWorkbook wb, String fileName) throws IOException {
        ByteArrayOutputStream outStream = null;
        ByteArrayInputStream inStream = null;
        try {
            outStream = new ByteArrayOutputStream();
            wb.write(outStream);
            outStream.flush();
            inStream = new ByteArrayInputStream(outStream.toByteArray());
            fileName = fileName + ".xlsx";
            String downloadUrl = getDownLoadUrl(inStream, fileName);
            return SWCURLHelper.getSafeUrl("hsas", "hsas_calperson", downloadUrl);
        } catch (Exception e) {
            logger.info(e.getMessage());
            throw new KDBizException(ExceptionUtils.getFullStackTrace(e));
        } finally {
            // Closing errors are logged and not rethrown, so they never hide the result or the
            // original exception.
            try {
                if (inStream != null) {
                    inStream.close();
                }
            } catch (IOException e) {
                logger.info(e.getMessage());
            }

            try {
                if (outStream != null) {
                    outStream.close();
                }
            } catch (IOException e) {
                logger.info(e.getMessage());
            }
        }
    }

    /**
     * Uploads the stream to the attachment file service under a path built from tenant, account,
     * the "salaryDetailListExport" folder and the file name, and returns the full attachment URL
     * for the stored path.
     */
    private String getDownLoadUrl(InputStream inStream, String fileName) {
        FileService fileService = FileServiceFactory.getAttachmentFileService();
        RequestContext requestContext = RequestContext.get();
        String pathParam = FileNameUtils.getAttachmentFileName(requestContext.getTenantId(),
                requestContext.getAccountId(), "salaryDetailListExport", fileName);
        FileItem item = new FileItem(fileName, pathParam, inStream);
        String path = fileService.upload(item);
        return UrlService.getAttachmentFullUrl(path);
    }

    /**
     * Opens the modal progress form and creates the floating background task; it returns that
     * task's id for the page jobs and flushAll.
     */
    private String openExportProgressBar(int totalCount, int totalPages, CountDownLatch countDownLatch,
                                         String downLoadTaskId) {
        String pageId = this.getView().getPageId();
        FormShowParameter para = new FormShowParameter();
        para.setFormId("hsas_caltableexportprog");
        para.getOpenStyle().setShowType(ShowType.Modal);
        para.setCustomParam("pageId", pageId);
        para.setCustomParam("totalCount", totalCount);
        para.setCustomParam("status", 0);
        para.setCustomParam("downLoadTaskId", downLoadTaskId);
        String caption = ResManager.loadKDString("薪资明细结果表导出进度", "SalaryResultListExportPlugin_1", MODULE_NAME);
        para.setCaption(caption);

        SWCPageCache pageCache = new SWCPageCache(this.getView());
        // Zero pages means nothing to wait for, so the form is opened at 100 percent.
        if (totalPages <= 0) {
            pageCache.put(PROGRESS + downLoadTaskId, 100);
            para.setCustomParam(PROGRESS, 100);
        } else {
            // At this point the latch still holds totalPages, so both cached values start at 0.
            pageCache.put(PROGRESS + downLoadTaskId, (totalPages - countDownLatch.getCount()) / totalPages);
            pageCache.put(COMPLETE + downLoadTaskId, (totalPages - countDownLatch.getCount()) * 100);
        }

        pageCache.saveChanges();
        // 创建后台任务
        Map<String, Object> customData = getFloatingCustom(downLoadTaskId);
        String taskName = ResManager.loadKDString("导出 - 薪资明细结果表", "SalaryResultListExportPlugin_2", MODULE_NAME);
        String floatingTaskId = HRBackgroundTaskHelper.getInstance()
                .createBaskgroundTask("swc_hsas_exportsalarydetaillist", taskName, true, pageId, customData);
        // Stored before the form opens, so the form and other readers of the app cache can find
        // the task from the download task id.
        cacheFloatingTaskId(downLoadTaskId, floatingTaskId);

        // The close callback id lets this plugin recognize the progress form's close event.
        CloseCallBack closeCallBack = new CloseCallBack(this, "openExportProgressBar");
        para.setCloseCallBack(closeCallBack);
        this.getView().showForm(para);
        return floatingTaskId;
    }

    /**
     * Loads one payroll task with the name, group, rule, subject, period, date and currency fields
     * used for the summary rows, the file name and the currency of amounts; it returns null when
     * no task matches.
     */
    public DynamicObject getTaskInfo(Long calTaskId) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calpayrolltask");
        String field = "name,simplename,payrollgroup.name,payrollgroupv.name,"
                + "payrollgroupv.bsed,payrollgroupv.bsled,calrule.name,calrulev,calrulev.name,"
                + "calrulev.bsed,calrulev.bsled," + "paysubjectv.name," + "paysubjectv.bsed," + "paysubjectv.bsled,"
                + "payrolldate," + "calcount," + "aftercal," + "periodcategory," + "period.name,"
                + "payrollgroupv.currency.amtprecision," + "STARTDATE" + "," + "ENDDATE,"
                + "payrollgroupv.currency.name," + "payrollgroupv.currency.number," + "exratedate";
        QFilter taskFilter = new QFilter("id", "=", calTaskId);
        QFilter[] filters = new QFilter[]{taskFilter};
        DynamicObject taskInfo = helper.queryOne(field, filters);
        return taskInfo;
    }

    /**
     * 缓存后台任务Id
     */
    private void cacheFloatingTaskId(String downLoadTaskId, String floatingTaskId) {
        // One app cache per download task, named "SWC_CALTABLE_" plus the id, holds this class
        // name and the floating task id.
        ISWCAppCache appCache = SWCAppCache.get(String.format(Locale.ROOT, "SWC_CALTABLE_%s", downLoadTaskId));
        appCache.put("className", SalaryDetailExportListPlugin.class.getName());
        appCache.put("floatingTaskId", floatingTaskId);
    }

    /**
     * Custom data sent with every background task update: the download task id and the localized
     * caption, rebuilt on each call.
     */
    private Map<String, Object> getFloatingCustom(String downLoadTaskId) {
        Map<String, Object> customData = new HashMap<>(2);
        customData.put("downLoadTaskId", downLoadTaskId);
        String caption = ResManager.loadKDString("薪资明细结果表导出进度", "SalaryResultListExportPlugin_1", MODULE_NAME);
        customData.put("caption", caption);
        return customData;
    }

}
