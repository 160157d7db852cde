/*
 * Builds the error report of a payroll task operation as an Excel file (Apache POI) kept in the
 * temporary file cache, whose download URL is returned.
 */
package kd.swc.hsas.business.cal.helper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.resource.ResManager;

/**
 * Writes a one-sheet workbook whose columns come from the header map: row 0 holds the captions,
 * and each row map fills one later row, matched by key in the header map's order.
 * buildErrorReportHeaders supplies that map, so callers fill their rows under its keys, and
 * buildErrorReportFileName names the file passed on to getExportExcelUrl.
 */
public final class CalErrorReportExportHelper {

    private CalErrorReportExportHelper() {
    }

    /**
     * The keys are the row-map keys getExportExcelUrl reads, and insertion order fixes the column
     * order.
     */
    public static LinkedHashMap<String, String> buildErrorReportHeaders() {
        LinkedHashMap<String, String> heads = new LinkedHashMap<>(8);
        heads.put("taskNumber", ResManager.loadKDString("核算任务编码", "CalErrorReportExportHelper_0", "swc-hsas-business"));
        heads.put("taskName", ResManager.loadKDString("核算任务名称", "CalErrorReportExportHelper_1", "swc-hsas-business"));
        heads.put("fileNumber", ResManager.loadKDString("档案编号", "CalErrorReportExportHelper_2", "swc-hsas-business"));
        heads.put("employeeName", ResManager.loadKDString("姓名", "CalErrorReportExportHelper_3", "swc-hsas-business"));
        heads.put("errorMessage", ResManager.loadKDString("错误信息", "CalErrorReportExportHelper_4", "swc-hsas-business"));
        return heads;
    }

    /**
     * The root-locale timestamp keeps the digits plain ASCII. Two reports of one operation in the
     * same second get the same name.
     */
    public static String buildErrorReportFileName(String operationName) {
        return operationName + ResManager.loadKDString("错误报告", "CalErrorReportExportHelper_5", "swc-hsas-business")
            + "_" + new SimpleDateFormat("yyyyMMddHHmmss", Locale.ROOT).format(new Date()) + ".xlsx";
    }

    public static String getExportExcelUrl(String fileName, List<Map<String, Object>> rows,
        LinkedHashMap<String, String> heads) throws IOException {
        // Both resources are closed even when writing fails, and the IOException reaches the
        // caller.
        try (XSSFWorkbook workbook = new XSSFWorkbook(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            Sheet sheet = workbook.createSheet();
            Row headRow = sheet.createRow(0);
            int column = 0;
            for (String title : heads.values()) {
                headRow.createCell(column++).setCellValue(title);
            }
            int rowIndex = 1;
            for (Map<String, Object> data : rows) {
                Row row = sheet.createRow(rowIndex++);
                // Column is reset per row so each value lands under its own header.
                column = 0;
                for (String key : heads.keySet()) {
                    // A key absent from the row map, or a null value, gives an empty cell. Row
                    // keys not in heads are never written.
                    Object value = data.get(key);
                    row.createCell(column++).setCellValue(value == null ? "" : String.valueOf(value));
                }
            }
            workbook.write(out);
            // The whole workbook is buffered in memory, then copied into a new input stream for
            // the cache.
            return CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(fileName,
                new ByteArrayInputStream(out.toByteArray()), 10000);
        }
    }
}
