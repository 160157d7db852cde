/*
 * Checks the export of accumulate results in two ways: a scenario run that writes selected rows to
 * a workbook held in the temp file cache, and the after-export hook that widens one column of list
 * exports. The first test takes the download URL from the log and opens the workbook with POI; the
 * second writes two small files, runs the hook on both and compares their column widths.
 */
package kd.swc.hsas.formplugin.web.accumulator.accresultlist;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.nio.file.Files;

import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;

import kd.bos.cache.CacheFactory;
import kd.bos.host.Scenario;
import kd.bos.host.ScenarioFiles;
import kd.swc.hsas.formplugin.web.accumulator.P10Scenarios;

class AccResultExportListPluginTest {
    @Test
    void selectedResultsAreWrittenToTheDownloadedWorkbook() throws Exception {
        Scenario.Result r = ScenarioFiles.run("p10/AccResultExportListPlugin");
        // The scenario also exports once with nothing to export, which gives this tip.
        assertTrue(r.logged("notification.tip 暂无数据可以导出。"));
        assertTrue(r.logged("showForm hsas_caltableexportprog"));
        assertTrue(r.logged("showForm bos_list {\"billFormId\":\"bos_exportlog\""));
        // The URL is the text after "download " in the first download line.
        String url = r.log.stream().filter(l -> l.contains(": download ")).findFirst().get().replaceAll(".*download ", "");
        try (InputStream in = CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(url); XSSFWorkbook wb = new XSSFWorkbook(in)) {
            Sheet sheet = wb.getSheetAt(0);
            // getLastRowNum is zero-based, so 2 means a header row plus two data rows.
            assertEquals(2, sheet.getLastRowNum());
            assertEquals("工号", sheet.getRow(0).getCell(0).getStringCellValue());
            assertEquals("E061", sheet.getRow(1).getCell(0).getStringCellValue());
            // Column 9 holds the result as text with two decimals.
            assertEquals("1500.50", sheet.getRow(1).getCell(9).getStringCellValue());
            assertEquals("E062", sheet.getRow(2).getCell(0).getStringCellValue());
        }
    }

    @Test
    void listExportOfResultsWidensItsEleventhColumnOthersStayAsWritten() throws Exception {
        // The two file names differ only in the list name, and the hook widens only the one for
        // results.
        java.io.File ours = java.io.File.createTempFile("导出列表_累加结果_", ".xlsx");
        java.io.File other = java.io.File.createTempFile("导出列表_薪资档案_", ".xlsx");
        for (java.io.File f : new java.io.File[] {ours, other}) {
            try (XSSFWorkbook wb = new XSSFWorkbook(); java.io.OutputStream out = Files.newOutputStream(f.toPath())) {
                // Writes a long value into column index 10, the eleventh column, of an otherwise
                // empty sheet.
                wb.createSheet().createRow(0).createCell(10).setCellValue("一个很长很长很长很长很长的累加子维度的值");
                wb.write(out);
            }
            // Runs the hook on each file as a finished list export.
            new AccResultExportListPlugin().afterExportFile(new kd.bos.form.events.ExportFileEvent(this, f));
        }
        try (XSSFWorkbook a = new XSSFWorkbook(Files.newInputStream(ours.toPath()));
            XSSFWorkbook b = new XSSFWorkbook(Files.newInputStream(other.toPath()))) {
            // Only the results file comes out with the wider column.
            assertTrue(a.getSheetAt(0).getColumnWidth(10) > b.getSheetAt(0).getColumnWidth(10));
        }
    }
}
