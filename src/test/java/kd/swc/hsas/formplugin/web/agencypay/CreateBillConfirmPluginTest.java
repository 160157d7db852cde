/*
 * Runs the create-bill confirmation dialog, which can list failures, offer an Excel export of them
 * and return whether to split. The second test drops the failure list, the split option and the
 * first two steps. It then expects the export to be hidden and the split flag to be false.
 */
package kd.swc.hsas.formplugin.web.agencypay;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;

import kd.bos.host.Scenario;
import kd.bos.host.ScenarioFiles;

class CreateBillConfirmPluginTest {
    @Test
    void failuresExportOneRowEachAndOkReturnsSplitFlag() throws Exception {
        Scenario.Result r = ScenarioFiles.run("p11/CreateBillConfirmPlugin");
        assertTrue(r.logged("visible issplitap false"));
        assertTrue(r.logged("returnData {\"issplit\":true}"));
        String download = r.log.stream().filter(l -> l.contains("action download")).findFirst().orElseThrow();
        // The export file path is the text after "&path=" in the download action line; 6 is the
        // length of that marker.
        try (InputStream in = Files.newInputStream(Paths.get(download.substring(download.indexOf("&path=") + 6)));
            XSSFWorkbook book = new XSSFWorkbook(in)) {
            Sheet sheet = book.getSheetAt(0);
            // getLastRowNum is zero based, so 2 means three rows. Row 2 holds the failure, with
            // the step name in cell 0 and the person, number and reason in cell 1.
            assertEquals(2, sheet.getLastRowNum());
            assertEquals("生成发放明细", sheet.getRow(2).getCell(0).getStringCellValue());
            assertEquals("李四(002)：已停发", sheet.getRow(2).getCell(1).getStringCellValue());
        }
    }

    @Test
    void withoutFailuresExportIsHiddenAndUncheckedSplitIsFalse() {
        Scenario.Result r = ScenarioFiles.run("p11/CreateBillConfirmPlugin", sc -> {
            sc.getJSONObject("params").remove("failList");
            sc.getJSONObject("params").remove("isShowSplit");
            // Index 1 is removed before index 0 so that the first removal does not shift the
            // second step down.
            sc.getJSONArray("steps").remove(1);
            sc.getJSONArray("steps").remove(0);
        });
        assertTrue(r.logged("visible exportexcel false"));
        assertFalse(r.logged("issplitap"));
        // The split option is never shown or ticked, so returnData carries issplit false.
        assertTrue(r.logged("returnData {\"issplit\":false}"));
    }
}
