/*
 * Exports accumulator results (hsas_accresult) to an Excel file: one header row of captions, then
 * the rows that pass the filters in the list's order, 300 to a page. Each page counts the latch
 * down and records the progress in the exporting page's cache (progress<taskId>,
 * complete<taskId>) and in the task's progress record; the finished file is handed to the page
 * as a download and its url recorded with the progress.
 */
package kd.swc.hsas.business.accumulator.accresultlist;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.common.utils.TaskUtil;
import kd.swc.hsas.common.vo.CalTableExportProgressInfo;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.cache.SWCPageCache;

/**
 * getExportHeaders builds the headers map that mutiThreadExport takes. Its key order fixes both
 * the caption row and the field order of every data row, so changing it moves the captions and the
 * values together.
 */
public class AccResultListExportHelper {
    /**
     * Rows are sliced into pages of this size in memory. The caller's totalPages decides how many
     * slices are taken and how often the latch counts down.
     */
    private static final int PAGE_SIZE = 300;
    private static final String MODULE = "swc-hsas-business";

    /** Exported fields and their captions, in column order. */
    public Map<String, String> getExportHeaders() {
        // LinkedHashMap keeps insertion order, and both the header loop and each row loop iterate
        // this same map, so columns and captions stay aligned.
        Map<String, String> headers = new LinkedHashMap<>(32);
        headers.put("employee.empnumber", ResManager.loadKDString("工号", "AccResultListExportHelper_0", MODULE));
        headers.put("employee.name", ResManager.loadKDString("姓名", "AccResultListExportHelper_1", MODULE));
        headers.put("salaryfile.number", ResManager.loadKDString("档案编号", "AccResultListExportHelper_2", MODULE));
        headers.put("acc.number", ResManager.loadKDString("累加器编码", "AccResultListExportHelper_3", MODULE));
        headers.put("acc.name", ResManager.loadKDString("累加器名称", "AccResultListExportHelper_4", MODULE));
        headers.put("instancenum", ResManager.loadKDString("累加实例号", "AccResultListExportHelper_5", MODULE));
        headers.put("startdate", ResManager.loadKDString("累加开始日期", "AccResultListExportHelper_6", MODULE));
        headers.put("enddate", ResManager.loadKDString("累加结束日期", "AccResultListExportHelper_7", MODULE));
        headers.put("currency.name", ResManager.loadKDString("币种", "AccResultListExportHelper_8", MODULE));
        headers.put("resultvalue", ResManager.loadKDString("累加结果值", "AccResultListExportHelper_9", MODULE));
        headers.put("dimension1", ResManager.loadKDString("累加子维度1", "AccResultListExportHelper_10", MODULE));
        headers.put("dimension2", ResManager.loadKDString("累加子维度2", "AccResultListExportHelper_11", MODULE));
        headers.put("dimension3", ResManager.loadKDString("累加子维度3", "AccResultListExportHelper_12", MODULE));
        headers.put("dimension4", ResManager.loadKDString("累加子维度4", "AccResultListExportHelper_13", MODULE));
        headers.put("dimension5", ResManager.loadKDString("累加子维度5", "AccResultListExportHelper_14", MODULE));
        headers.put("reaccdimension", ResManager.loadKDString("重新累加依据", "AccResultListExportHelper_15", MODULE));
        return headers;
    }

    /**
     * Writes the export page by page, counting the latch down once per page, and hands the file to
     * the view.
     */
    public void mutiThreadExport(RequestContext ctx, String fileName, Map<String, String> headers, int totalPages,
        QFilter[] filters, CountDownLatch countDownLatch, IFormView view, int totalElements, String downLoadTaskId,
        Map<Long, Integer> scaleMap, String orderBy) {
        // All matching rows are fetched in one query in orderBy order; paging below only slices
        // this array.
        DynamicObject[] rows = new SWCDataServiceHelper("hsas_accresult").query("*", filters, orderBy);
        CalTableExportProgressInfo info = new CalTableExportProgressInfo();
        info.setFloatingTaskId(downLoadTaskId);
        SWCPageCache pageCache = new SWCPageCache(view);
        try (XSSFWorkbook wb = new XSSFWorkbook()) {
            Sheet sheet = wb.createSheet(ResManager.loadKDString("累加结果", "AccResultListExportHelper_16", MODULE));
            Row head = sheet.createRow(0);
            int col = 0;
            for (String caption : headers.values()) {
                head.createCell(col++).setCellValue(caption);
            }
            // Counts data rows written. Because the captions occupy row 0, ++done also gives the
            // next sheet row index, starting at 1.
            int done = 0;
            for (int page = 0; page < totalPages; page++) {
                // Both bounds are clamped to rows.length. With 650 rows the pages are [0,300),
                // [300,600) and [600,650); any further page is an empty slice that still counts
                // the latch down.
                List<DynamicObject> pageRows = Arrays.asList(rows).subList(Math.min(page * PAGE_SIZE, rows.length),
                    Math.min((page + 1) * PAGE_SIZE, rows.length));
                for (DynamicObject obj : pageRows) {
                    Row row = sheet.createRow(++done);
                    col = 0;
                    for (String field : headers.keySet()) {
                        row.createCell(col++).setCellValue(cellText(obj, field, scaleMap));
                    }
                }
                // Counting down before computing progress lets the figure include the page just
                // written.
                countDownLatch.countDown();
                // Progress comes from the latch's remaining count, so it also reflects countdowns
                // made elsewhere on the same latch. With totalPages 4 and a latch of 4, the first
                // page gives (4-3)*100/4 = 25. A totalPages of 0 never enters the loop, so there
                // is no division by zero.
                int progress = (int) ((totalPages - countDownLatch.getCount()) * 100 / totalPages);
                pageCache.put("progress" + downLoadTaskId, progress);
                pageCache.put("complete" + downLoadTaskId, done);
                // The cached progress and completed count reach the page only once the changes are
                // saved.
                pageCache.saveChanges();
                TaskUtil.addTaskInfoToCache(info, totalElements, progress, done, downLoadTaskId);
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            wb.write(out);
            // The workbook is serialized fully into memory, then stored in the temporary file
            // cache, which returns the url that the download and the progress record use.
            info.setUrl(CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(fileName + ".xlsx",
                new ByteArrayInputStream(out.toByteArray()), 10000));
            // A final record of 100 is written even if the page loop's last figure was lower.
            TaskUtil.addTaskInfoToCache(info, totalElements, 100, done, downLoadTaskId);
            view.download(info.getUrl());
        } catch (IOException e) {
            // An IOException from writing or closing the workbook surfaces as a business exception
            // carrying only its message.
            throw new KDBizException(e.getMessage());
        }
    }

    /** A cell's text: dates as yyyy-MM-dd, the result value at its scale, the rest as stored. */
    private String cellText(DynamicObject obj, String field, Map<Long, Integer> scaleMap) {
        // The field may be a dotted path such as employee.name, read from the loaded row.
        Object value = obj.get(field);
        if (value == null) {
            return "";
        }
        if (value instanceof Date) {
            // Dates are formatted in the JVM's default time zone, with a root-locale pattern.
            return new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).format((Date) value);
        }
        if ("resultvalue".equals(field)) {
            int scale;
            // A row with a currency uses the currency's amount precision. Otherwise it uses the
            // scale mapped to its accumulator's data precision id, falling back to 2 when that id
            // is not in scaleMap.
            if (obj.getDynamicObject("currency") != null) {
                scale = obj.getInt("currency.amtprecision");
            } else {
                scale = scaleMap.getOrDefault(obj.getLong("acc.dataprecision.id"), 2);
            }
            // Rounds half up and uses toPlainString to avoid exponent notation. With scale 2,
            // 12.345 becomes "12.35".
            return ((BigDecimal) value).setScale(scale, RoundingMode.HALF_UP).toPlainString();
        }
        return String.valueOf(value);
    }
}
