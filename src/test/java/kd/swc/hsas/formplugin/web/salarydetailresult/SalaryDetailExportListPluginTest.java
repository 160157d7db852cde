/*
 * Checks the export of the salary detail list into a spreadsheet. The run shows an export progress
 * form and uploads an xlsx file. The tests read that file back to check the title, header, person
 * rows and total row. exported is also used by the list plugin test.
 */
package kd.swc.hsas.formplugin.web.salarydetailresult;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.fileservice.FileService;
import kd.bos.host.Scenario;
import kd.bos.host.ScenarioFiles;

class SalaryDetailExportListPluginTest {
    /** The sheet uploaded by the run, read back. */
    static Sheet exported(Scenario.Result r) throws IOException {
        // Fails with an AssertionError when the run logged no upload.
        String line = r.log.stream().filter(l -> l.startsWith("files: upload ")).findFirst().orElseThrow(AssertionError::new);
        // The path runs from just after the prefix to the end of .xlsx; the 5 added characters are
        // the extension itself.
        String path = line.substring("files: upload ".length(), line.lastIndexOf(".xlsx") + 5);
        return new XSSFWorkbook(new ByteArrayInputStream(FileService.content(path))).getSheetAt(0);
    }

    @Test
    void exportsEveryPersonWithItemValuesAndTotals() throws IOException {
        Scenario.Result r = Scenario.run(ScenarioFiles.load("p15/SalaryDetailExportListPlugin"));
        assertTrue(r.logged("showForm hsas_caltableexportprog"));
        assertTrue(r.logged("status COMPLETED"));
        Sheet sheet = exported(r);
        // Row 0 holds the title, row 5 the header with the first item in column 3, and person rows
        // start at row 6.
        assertEquals("一月工资", sheet.getRow(0).getCell(1).getStringCellValue());
        assertEquals("基本工资", sheet.getRow(5).getCell(3).getStringCellValue());
        assertEquals("张三", sheet.getRow(6).getCell(1).getStringCellValue());
        assertEquals(5000.5, sheet.getRow(6).getCell(3).getNumericCellValue());
        assertEquals("全勤", sheet.getRow(6).getCell(4).getStringCellValue());
        assertEquals("合计", sheet.getRow(8).getCell(0).getStringCellValue());
        // With two persons on rows 6 and 7 the total lands on row 8: 5000.5 + 4200.0 = 9200.5.
        assertEquals(9200.5, sheet.getRow(8).getCell(3).getNumericCellValue());
    }

    @Test
    void exportsOnlySelectedRows() throws IOException {
        // Selecting only person 102 moves the total up to row 7 and makes it equal to that one
        // row.
        Sheet sheet = exported(ScenarioFiles.run("p15/SalaryDetailExportListPlugin", "[ { \"select\": [ 102 ] }, { \"operation\": \"donothing_export\" } ]"));
        assertEquals("李四", sheet.getRow(6).getCell(1).getStringCellValue());
        assertEquals("合计", sheet.getRow(7).getCell(0).getStringCellValue());
        assertEquals(4200.0, sheet.getRow(7).getCell(3).getNumericCellValue());
    }

    @Test
    void withoutATemplateChoiceNothingIsExported() {
        JSONObject sc = ScenarioFiles.load("p15/SalaryDetailExportListPlugin");
        // Removing appCache takes away the template choice, so no export form opens and no file is
        // uploaded.
        sc.remove("appCache");
        Scenario.Result r = Scenario.run(sc);
        assertFalse(r.logged("showForm"));
        assertFalse(r.logged("files: upload"));
    }
}
