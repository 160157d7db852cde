/*
 * Import of the import task guide: reads an uploaded Excel file of an import task against its
 * migration template and stores its rows as the task's temporary data (hsas_temporarydata, data
 * status "0" imported). Fixed field columns are fields of the row; item columns go to the row's
 * itementry (item type, item id, data type, value; an empty cell adds none). A row that leaves a
 * required column empty is not stored. The counts go to the progress cache
 * import_cache_<cache key> that the import board reads; a file whose title row does not match the
 * template, or that holds no rows, is refused with an error message.
 */
package kd.swc.hsas.business.importtaskguide;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.exception.KDBizException;
import kd.swc.hsas.business.importtaskguide.utils.ImportTaskUtils;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.util.SWCStringUtils;

public class ImportTaskGuideImportService {
    private final String url;
    private final Long importTaskId;
    private final Long migrationtplId;

    public ImportTaskGuideImportService(String url, Long importTaskId, Long migrationtplId) {
        this.url = url;
        this.importTaskId = importTaskId;
        this.migrationtplId = migrationtplId;
    }

    /** Imports the file; answers errorMsg when it is refused, else totalCount and cacheKey. */
    public Map<String, String> parseAndCheckExcelData(String writeTaskType, Long orgId, String pageId,
        String importTaskName, String appId) throws IOException {
        Map<String, String> result = new HashMap<>(4);
        List<Map<String, String>> columns = ImportTaskUtils.getColumnHeadList(migrationtplId, importTaskId);
        List<List<String>> rows = read();
        if (rows.isEmpty() || !titlesMatch(rows.get(0), columns)) {
            result.put("errorMsg", ResManager.loadKDString("文件的列与迁移模板不一致，请下载最新模板后导入。",
                "ImportTaskGuideImportService_0", "swc-hsas-business"));
            return result;
        }
        List<List<String>> dataRows = rows.subList(1, rows.size());
        if (dataRows.isEmpty()) {
            result.put("errorMsg", ResManager.loadKDString("文件中没有数据。", "ImportTaskGuideImportService_1",
                "swc-hsas-business"));
            return result;
        }
        String cacheKey = String.valueOf(DB.genGlobalLongId());
        int success = 0;
        List<String> errors = new ArrayList<>();
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_temporarydata");
        for (int r = 0; r < dataRows.size(); r++) {
            String missing = missingColumn(dataRows.get(r), columns);
            if (missing != null) {
                errors.add(ResManager.loadKDString("第{0}行：“{1}”不能为空。", "ImportTaskGuideImportService_2",
                    "swc-hsas-business", r + 2, missing));
                continue;
            }
            helper.saveOne(toTemporaryData(helper, dataRows.get(r), columns));
            success++;
        }
        ISWCAppCache progress = SWCAppCache.get("import_cache_" + cacheKey);
        progress.put("totalCount", dataRows.size());
        progress.put("successCount", success);
        progress.put("failCount", errors.size());
        progress.put("errors", errors);
        result.put("totalCount", String.valueOf(dataRows.size()));
        result.put("cacheKey", cacheKey);
        return result;
    }

    /** The cells of the file's first sheet as text, row by row; blank rows are left out. */
    private List<List<String>> read() throws IOException {
        InputStream in = CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(url);
        if (in == null) {
            throw new KDBizException(ResManager.loadKDString("未找到上传的文件。", "ImportTaskGuideImportService_3",
                "swc-hsas-business"));
        }
        List<List<String>> rows = new ArrayList<>();
        DataFormatter formatter = new DataFormatter();
        try (Workbook book = new XSSFWorkbook(in)) {
            Sheet sheet = book.getSheetAt(0);
            for (Row row : sheet) {
                List<String> cells = new ArrayList<>();
                for (int c = 0; c < row.getLastCellNum(); c++) {
                    cells.add(row.getCell(c) == null ? "" : formatter.formatCellValue(row.getCell(c)).trim());
                }
                if (cells.stream().anyMatch(SWCStringUtils::isNotEmpty)) {
                    rows.add(cells);
                }
            }
        }
        return rows;
    }

    private static boolean titlesMatch(List<String> titles, List<Map<String, String>> columns) {
        if (columns.isEmpty() || titles.size() < columns.size()) {
            return false;
        }
        for (int i = 0; i < columns.size(); i++) {
            if (!SWCStringUtils.equals(titles.get(i), columns.get(i).get("name"))) {
                return false;
            }
        }
        return true;
    }

    private static String missingColumn(List<String> cells, List<Map<String, String>> columns) {
        for (int i = 0; i < columns.size(); i++) {
            if ("1".equals(columns.get(i).get("mustinput")) && (i >= cells.size() || SWCStringUtils.isEmpty(cells.get(i)))) {
                return columns.get(i).get("name");
            }
        }
        return null;
    }

    private DynamicObject toTemporaryData(SWCDataServiceHelper helper, List<String> cells, List<Map<String, String>> columns) {
        DynamicObject row = helper.generateEmptyDynamicObject();
        row.set("importtask", importTaskId);
        row.set("datastatus", "0");
        DynamicObjectCollection items = row.getDynamicObjectCollection("itementry");
        for (int i = 0; i < columns.size(); i++) {
            Map<String, String> column = columns.get(i);
            String value = i < cells.size() && SWCStringUtils.isNotEmpty(cells.get(i)) ? cells.get(i) : null;
            if ("0".equals(column.get("itemType"))) {
                row.set(column.get("key"), value);
                continue;
            }
            if (value == null) {
                continue;
            }
            DynamicObject item = items.addNew();
            item.set("itemtype", column.get("itemType"));
            item.set("itemid", Long.valueOf(column.get("itemid")));
            item.set("datatype", Long.valueOf(column.get("datatypeid")));
            item.set("itemvalue", value);
        }
        return row;
    }
}
