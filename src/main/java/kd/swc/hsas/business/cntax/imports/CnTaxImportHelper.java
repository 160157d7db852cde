/*
 * Shared steps of the tax data imports (withholding results and deduction data): the import
 * template and its downloadable Excel file, reading the uploaded files into rows by the template's
 * column titles, finding the employee of a row, the progress record that the importing dialog
 * polls (page cache "Cached_Import_Logger") and the error file of the failed rows.
 */
package kd.swc.hsas.business.cntax.imports;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.cache.AppCache;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.impt.ExcelReader;
import kd.bos.impt.SheetHandler;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.business.cntax.taxtemplate.TaxImportExportTemplateHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

import org.apache.commons.lang3.StringUtils;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public final class CnTaxImportHelper {

    public static final String CACHE_IMPORT_LOGGER = "Cached_Import_Logger";
    public static final String FILE_KEY = "_file";
    private static final int FILE_TIMEOUT = 7200;

    private CnTaxImportHelper() {
    }

    public static DynamicObject getTaxTemplateById(Long templateId) {
        return TaxImportExportTemplateHelper.getTaxTemplateById(templateId, null);
    }

    /**
     * Builds an empty Excel file whose header row (the template's header row number) holds the
     * template's import column titles, and returns its download url; null when the template does
     * not exist or maps no column.
     */
    public static String getFileUrlByTemplate(Long templateId) {
        DynamicObject template = getTaxTemplateById(templateId);
        if (template == null || template.getDynamicObjectCollection("entryentity").isEmpty()) {
            return null;
        }
        List<String> titles = new ArrayList<>(16);
        for (DynamicObject entry : template.getDynamicObjectCollection("entryentity")) {
            titles.add(entry.getString("importfield"));
        }
        List<List<String>> rows = new ArrayList<>(1);
        rows.add(titles);
        return saveWorkbook(template.getString("name") + ".xlsx", template.getInt("headerrownumber"), rows);
    }

    /** Writes rows into one sheet, the first at rowIndex, and returns the temporary file's url. */
    public static String saveWorkbook(String fileName, int rowIndex, List<List<String>> rows) {
        try (Workbook workbook = new XSSFWorkbook(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            Sheet sheet = workbook.createSheet();
            for (int i = 0; i < rows.size(); i++) {
                Row row = sheet.createRow(rowIndex + i);
                List<String> cells = rows.get(i);
                for (int j = 0; j < cells.size(); j++) {
                    row.createCell(j).setCellValue(cells.get(j) == null ? "" : cells.get(j));
                }
            }
            workbook.write(out);
            TempFileCache cache = CacheFactory.getCommonCacheFactory().getTempFileCache();
            return cache.saveAsUrl(fileName, new ByteArrayInputStream(out.toByteArray()), FILE_TIMEOUT);
        } catch (IOException e) {
            throw new KDBizException(e.getMessage());
        }
    }

    /**
     * Reads every uploaded file into the config's rows. A data row is a row below the template's
     * header row with at least one cell; its cells are keyed by the header title without "*".
     */
    public static void resolveExcel(TaxResultImportConfig conf) {
        try {
            readFiles(conf);
        } catch (RuntimeException e) {
            putError(conf.getView(), e.getMessage());
            throw e;
        } finally {
            conf.setResolved(true);
        }
        putProgress(conf.getView(), 0, conf.getRows().size(), 0, 0, 0);
    }

    private static void readFiles(TaxResultImportConfig conf) {
        int headerRow = conf.getTemplate().getInt("headerrownumber");
        TempFileCache cache = CacheFactory.getCommonCacheFactory().getTempFileCache();
        for (Map.Entry<String, String> file : conf.getUrlToFileNameMap().entrySet()) {
            Map<Integer, String> titles = new HashMap<>(16);
            try (InputStream in = cache.getInputStream(file.getKey())) {
                new ExcelReader().read(in, new SheetHandler() {
                    @Override
                    public void handleRow(ParsedRow row) {
                        if (row.getRowNum() == headerRow) {
                            row.getData().forEach((col, title) -> titles.put(col, title.replace("*", "").trim()));
                        } else if (row.getRowNum() > headerRow && !row.isEmpty()) {
                            Map<String, String> values = new LinkedHashMap<>(16);
                            values.put(FILE_KEY, file.getValue());
                            row.getData().forEach((col, text) -> {
                                if (titles.containsKey(col)) {
                                    values.put(titles.get(col), text == null ? null : text.trim());
                                }
                            });
                            conf.getRows().add(values);
                        }
                    }
                });
            } catch (IOException e) {
                throw new KDBizException(e.getMessage());
            }
        }
    }

    /** The template's import column title of each field, salary item or third-party tax field. */
    public static Map<String, String> titleBySource(DynamicObject template) {
        Map<String, String> result = new HashMap<>(16);
        for (DynamicObject entry : template.getDynamicObjectCollection("entryentity")) {
            String title = entry.getString("importfield");
            if (StringUtils.isNotBlank(entry.getString("field"))) {
                result.put(entry.getString("field"), title);
            } else if (entry.getDynamicObject("salaryitem") != null) {
                result.put("salaryitem." + entry.getLong("salaryitem.id"), title);
            } else if (entry.getDynamicObject("trdtaxfield") != null) {
                result.put("trdtaxfield." + entry.getLong("trdtaxfield.id"), title);
            }
        }
        return result;
    }

    /** The employee whose number the row holds under the employee number column. */
    public static DynamicObject findEmployee(Map<String, String> row, Map<String, String> titles) {
        String number = row.get(titles.get("employee.empnumber"));
        DynamicObject employee = StringUtils.isEmpty(number) ? null
            : new SWCDataServiceHelper("hrpi_employee").queryOne("id,empnumber,name",
                new QFilter[] {new QFilter("empnumber", "=", number)});
        if (employee == null) {
            throw new KDBizException(ResManager.loadKDString("工号“{0}”的员工不存在。", "CnTaxImportHelper_0",
                "swc-hsas-business", StringUtils.defaultString(number)));
        }
        return employee;
    }

    /** Whether the user asked to stop the import of this importing dialog (its suspend button). */
    public static boolean isSuspended(IFormView view) {
        String appId = EntityMetadataCache.getDataEntityType("itc_taxdata").getAppId();
        return AppCache.get(appId).get("IMPT_SUSPEND_itc_taxdata_" + view.getPageId(), String.class) != null;
    }

    public static void putProgress(IFormView view, int progress, int total, int currentRow, int succeed, int failed) {
        JSONObject info = new JSONObject();
        info.put("progress", progress);
        info.put("total", total);
        info.put("currentrow", currentRow);
        info.put("succeed", succeed);
        info.put("failed", failed);
        view.getPageCache().put(CACHE_IMPORT_LOGGER, JSON.toJSONString(info));
    }

    public static void putError(IFormView view, String err) {
        JSONObject info = new JSONObject();
        info.put("progress", -1);
        info.put("err", err);
        view.getPageCache().put(CACHE_IMPORT_LOGGER, JSON.toJSONString(info));
    }

    /**
     * Runs the import step over the resolved rows: each row is written by the writer or, when it
     * throws a KDBizException, listed in an error file whose url goes to the page cache under
     * "errFileUrl". Progress is written after each row and ends at 100; a suspend request stops
     * after the current row.
     */
    public static void importRows(TaxResultImportConfig conf, RowWriter writer) {
        IFormView view = conf.getView();
        List<Map<String, String>> rows = conf.getRows();
        int total = rows.size();
        int succeed = 0;
        List<List<String>> errors = new ArrayList<>(8);
        for (int i = 0; i < total; i++) {
            Map<String, String> row = rows.get(i);
            try {
                writer.write(row);
                succeed++;
            } catch (KDBizException e) {
                List<String> error = new ArrayList<>(3);
                error.add(row.get(FILE_KEY));
                error.add(String.valueOf(i + 1));
                error.add(e.getMessage());
                errors.add(error);
            }
            putProgress(view, (i + 1) * 99 / total, total, i + 1, succeed, errors.size());
            if (isSuspended(view)) {
                break;
            }
        }
        int failed = errors.size();
        if (failed > 0) {
            List<String> head = new ArrayList<>(3);
            head.add(ResManager.loadKDString("文件", "CnTaxImportHelper_1", "swc-hsas-business"));
            head.add(ResManager.loadKDString("行", "CnTaxImportHelper_2", "swc-hsas-business"));
            head.add(ResManager.loadKDString("错误信息", "CnTaxImportHelper_3", "swc-hsas-business"));
            errors.add(0, head);
            view.getPageCache().put("errFileUrl", saveWorkbook("errors.xlsx", 0, errors));
        }
        putProgress(view, 100, total, total, succeed, failed);
    }

    /**
     * Waits for the resolve step that runs on the other pool to finish; false when that step
     * failed and left its error, so there is nothing to import.
     */
    public static boolean awaitResolved(TaxResultImportConfig conf) throws InterruptedException {
        while (!conf.isResolved()) {
            Thread.sleep(100L);
        }
        String logger = conf.getView().getPageCache().get(CACHE_IMPORT_LOGGER);
        return logger == null || JSON.parseObject(logger).getIntValue("progress") >= 0;
    }

    /** Writes one imported row; a KDBizException marks the row as failed. */
    public interface RowWriter {
        void write(Map<String, String> row);
    }
}
