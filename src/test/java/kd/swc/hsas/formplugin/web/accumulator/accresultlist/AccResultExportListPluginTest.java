package kd.swc.hsas.formplugin.web.accumulator.accresultlist;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;

import kd.bos.host.Scenario;
import kd.swc.hsas.formplugin.web.accumulator.P10Scenarios;

class AccResultExportListPluginTest {
    @Test
    void selectedResultsAreWrittenToTheDownloadedWorkbook() throws Exception {
        Scenario.Result r = P10Scenarios.run("AccResultExportListPlugin");
        assertTrue(r.logged("notification.tip 暂无数据可以导出。"));
        assertTrue(r.logged("showForm hsas_caltableexportprog"));
        assertTrue(r.logged("showForm bos_list {\"billFormId\":\"bos_exportlog\""));
        String url = r.log.stream().filter(l -> l.contains(": download ")).findFirst().get().replaceAll(".*download ", "");
        try (InputStream in = Files.newInputStream(Paths.get(URI.create(url))); XSSFWorkbook wb = new XSSFWorkbook(in)) {
            Sheet sheet = wb.getSheetAt(0);
            assertEquals(2, sheet.getLastRowNum());
            assertEquals("工号", sheet.getRow(0).getCell(0).getStringCellValue());
            assertEquals("E061", sheet.getRow(1).getCell(0).getStringCellValue());
            assertEquals("1500.50", sheet.getRow(1).getCell(9).getStringCellValue());
            assertEquals("E062", sheet.getRow(2).getCell(0).getStringCellValue());
        }
    }
}
