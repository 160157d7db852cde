/*
 * Export of the import task guide: the Excel template of an import task, one column per row of its
 * migration template, titled with the field or item name, handed to the user as a download.
 */
package kd.swc.hsas.business.importtaskguide;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import kd.bos.cache.CacheFactory;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.swc.hsas.business.importtaskguide.utils.ImportTaskUtils;

public class ImportTaskGuideExportService {

    /** Builds the template of the view's import task (custom params migrationtplId, importTaskId) and downloads it. */
    public void exportExcelTemplate(IFormView view) {
        FormShowParameter parameter = view.getFormShowParameter();
        List<Map<String, String>> columns = ImportTaskUtils.getColumnHeadList(
            (Long) parameter.getCustomParam("migrationtplId"), (Long) parameter.getCustomParam("importTaskId"));
        try (XSSFWorkbook book = new XSSFWorkbook(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            Row head = book.createSheet().createRow(0);
            for (int i = 0; i < columns.size(); i++) {
                head.createCell(i).setCellValue(columns.get(i).get("name"));
            }
            book.write(out);
            String name = parameter.getCustomParam("importTaskName") + ".xlsx";
            String url = CacheFactory.getCommonCacheFactory().getTempFileCache()
                .saveAsUrl(name, new ByteArrayInputStream(out.toByteArray()), 5000);
            view.download(url);
        } catch (IOException e) {
            throw new KDBizException(e.getMessage());
        }
    }
}
