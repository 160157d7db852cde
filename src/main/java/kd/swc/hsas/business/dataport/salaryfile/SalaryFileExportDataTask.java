// Product background task: writes the chosen salary files to an Excel workbook in the import layout
// and reports progress, counts and the download url in the exporting page's cache.
package kd.swc.hsas.business.dataport.salaryfile;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import com.alibaba.fastjson.JSON;

import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.cache.SWCPageCache;

/**
 * Runs as a background task: it restores the caller's request context, picks either every salary
 * file (id != 0) or the ids the list page cached under "selectIds", and writes them to one sheet
 * under a header row of field paths. Progress is shared with the exporting page through its page
 * cache: "data" holds total and complete counts, "progress" a percent, and at the end either "url"
 * of the saved workbook or "error". Tax-file numbers become an extra last column only when the
 * config grants that permission.
 */
public class SalaryFileExportDataTask implements Runnable {

    /**
     * Each entry is both the header text and the property path read from every file, so this order
     * fixes the sheet layout; the optional tax-file column lands at index COLUMNS.length.
     */
    private static final String[] COLUMNS = {"number", "employee.empnumber", "employee.name", "org.name",
        "payrollregion.name", "payrollgroup.name", "status"};

    private final RequestContext requestContext;
    private final SalaryFileExportConfig config;
    private final String pageId;

    public SalaryFileExportDataTask(RequestContext requestContext, SalaryFileExportConfig config, String pageId) {
        this.requestContext = requestContext;
        this.config = config;
        this.pageId = pageId;
    }

    @Override
    public void run() {
        // The task runs off the request thread, so the context must be set before any query or
        // cache access.
        RequestContext.set(requestContext);
        SWCPageCache progressCache = new SWCPageCache(pageId);
        SWCPageCache listCache = new SWCPageCache(config.getTargetPageId());
        QFilter filter = new QFilter("id", "!=", 0L);
        if (!config.isExportAll()) {
            // A null parse result becomes an empty in-list, so the query then matches no files.
            List<Long> ids = JSON.parseArray((String) listCache.get("selectIds", String.class), Long.class);
            filter = new QFilter("id", "in", ids == null ? new ArrayList<>() : ids);
        }
        DynamicObject[] files = new SWCDataServiceHelper("hsas_salaryfile").query(String.join(",", COLUMNS),
            new QFilter[] {filter}, "number asc");
        Map<String, Object> data = new HashMap<>(4);
        data.put("total", files.length);
        data.put("complete", 0);
        // The total is published before writing starts, so the page can show counts from the first
        // poll.
        progressCache.put("data", data);
        try (XSSFWorkbook workbook = new XSSFWorkbook()) {
            Sheet sheet = workbook.createSheet("hsas_salaryfile");
            Row head = sheet.createRow(0);
            for (int c = 0; c < COLUMNS.length; c++) {
                head.createCell(c).setCellValue(COLUMNS[c]);
            }
            if (config.isHasTaxFilePerm()) {
                head.createCell(COLUMNS.length).setCellValue("taxfile.number");
            }
            for (int r = 0; r < files.length; r++) {
                // Data rows start at index 1, below the header at row 0.
                Row row = sheet.createRow(r + 1);
                for (int c = 0; c < COLUMNS.length; c++) {
                    Object value = files[r].get(COLUMNS[c]);
                    row.createCell(c).setCellValue(value == null ? "" : String.valueOf(value));
                }
                if (config.isHasTaxFilePerm()) {
                    row.createCell(COLUMNS.length).setCellValue(taxFileNumbers(files[r].getLong("id")));
                }
                data.put("complete", r + 1);
                progressCache.put("data", data);
                // Integer percent after each row: with 3 files the values are 33, 66 and 100.
                progressCache.put("progress", files.length == 0 ? 100 : (r + 1) * 100 / files.length);
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            workbook.write(out);
            // The workbook bytes go to the temporary file cache under the name
            // salaryfile_export.xlsx, and the returned url is what the page offers for download.
            progressCache.put("url", CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(
                "salaryfile_export.xlsx", new ByteArrayInputStream(out.toByteArray()), 10000));
            progressCache.put("progress", 100);
        } catch (IOException e) {
            // On a write failure the message goes to "error" and progress still reaches 100, so
            // the page stops waiting.
            progressCache.put("error", e.getMessage());
            progressCache.put("progress", 100);
        }
    }

    /**
     * Joins with commas the tax-file numbers of this salary file's relations with status "C"; with
     * no relation the cell is empty.
     */
    private String taxFileNumbers(long salaryFileId) {
        DynamicObject[] rels = new SWCDataServiceHelper("hsas_salarytaxfilerel").query("taxfile.number",
            new QFilter[] {new QFilter("salaryfile.id", "=", salaryFileId).and(new QFilter("status", "=", "C"))});
        List<String> numbers = new ArrayList<>(rels.length);
        for (DynamicObject rel : rels) {
            numbers.add(rel.getString("taxfile.number"));
        }
        return String.join(",", numbers);
    }
}
