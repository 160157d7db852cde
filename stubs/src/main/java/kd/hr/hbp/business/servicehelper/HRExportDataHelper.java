// Stand-in for the HR library's export helper: writes the rows to an Excel file through the served
// Apache POI, one title row then one row per map, keeps it in the host's temp folder and returns
// its download url.
package kd.hr.hbp.business.servicehelper;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public final class HRExportDataHelper {
    private HRExportDataHelper() {
    }

    public static String getExportExcelUrl(String fileName, List<Map<String, Object>> data, List<HRExportHeadObject> head)
        throws IOException {
        Path dir = Files.createDirectories(Path.of(System.getProperty("java.io.tmpdir"), "hostexport"));
        Path file = Files.createTempFile(dir, "export", ".xlsx");
        try (XSSFWorkbook book = new XSSFWorkbook(); OutputStream out = Files.newOutputStream(file)) {
            Sheet sheet = book.createSheet(fileName);
            Row title = sheet.createRow(0);
            for (int c = 0; c < head.size(); c++) {
                title.createCell(c).setCellValue(head.get(c).getColumnAlias());
            }
            for (int r = 0; r < data.size(); r++) {
                Row row = sheet.createRow(r + 1);
                for (int c = 0; c < head.size(); c++) {
                    Object v = data.get(r).get(head.get(c).getColumnId());
                    row.createCell(c).setCellValue(v == null ? "" : v.toString());
                }
            }
            book.write(out);
        }
        return "tempfile/download.do?name=" + fileName + ".xlsx&path=" + file.toAbsolutePath();
    }
}
