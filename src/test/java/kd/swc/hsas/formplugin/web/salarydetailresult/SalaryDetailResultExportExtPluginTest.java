/*
 * Exports the salary detail list through the default extension and checks that the header cell
 * 档案编号 (file number) sits in sheet row 5 and data row F01 follows directly in row 6.
 */
package kd.swc.hsas.formplugin.web.salarydetailresult;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;

import org.apache.poi.ss.usermodel.Sheet;
import org.junit.jupiter.api.Test;

import kd.bos.host.Scenario;
import kd.bos.host.ScenarioFiles;

class SalaryDetailResultExportExtPluginTest {
    @Test
    void defaultExtensionLeavesDataRightUnderTheHead() throws IOException {
        Sheet sheet = SalaryDetailExportListPluginTest.exported(Scenario.run(ScenarioFiles.load("p15/SalaryDetailExportListPlugin")));
        // POI row indexes start at 0, so index 5 is the sixth sheet row, and index 6 is the next
        // row with no blank row between them.
        assertEquals("档案编号", sheet.getRow(5).getCell(0).getStringCellValue());
        assertEquals("F01", sheet.getRow(6).getCell(0).getStringCellValue());
    }
}
