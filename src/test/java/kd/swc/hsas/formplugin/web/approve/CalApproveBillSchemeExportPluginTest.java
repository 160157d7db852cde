/*
 * Runs the named scheme-export scenario for the approval bill and checks its log. It expects the
 * select-a-record tip, the returned export order and scheme names, the report layout, the download
 * link and the pay-detail list export. It then opens the downloaded workbook, using the path
 * parameter taken from the download line, and checks its first sheet.
 */
package kd.swc.hsas.formplugin.web.approve;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;

import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;

import kd.bos.host.Scenario;
import kd.bos.host.ScenarioFiles;

class CalApproveBillSchemeExportPluginTest {
    @Test
    void chosenSchemesAreReturnedInOrderAndExported() throws IOException {
        Scenario.Result r = ScenarioFiles.run("p11/CalApproveBillSchemeExportPlugin");
        // logged matches any part of a log line, so several fragments of the same download line
        // can be checked one at a time.
        assertTrue(r.logged("hsas_approveschemeexport: notification.tip 请选中一条记录。"));
        assertTrue(r.logged("returnData {\"exportSeq\":[\"0\",\"1\"],\"exportSchemes\":[\"明细\",\"发放\"]}"));
        assertTrue(r.logged("controlMetadata reportflex"));
        assertTrue(r.logged("download tempfile/download.do?noattachId=report"));
        assertTrue(r.logged("&entitynum=hsas_approvebill&permitem=4730fc9f000004ae"));
        assertTrue(r.logged("hsas_approvepaydetail[list]: operation exportlist"));
        String download = r.log.stream().filter(l -> l.contains("download tempfile")).findFirst().orElseThrow();
        // The path is the text between "path=" and "&entitynum". The +5 skips the five characters
        // of "path=", so a line holding path=a/b.xlsx&entitynum=x yields a/b.xlsx.
        try (XSSFWorkbook book = new XSSFWorkbook(download.substring(download.indexOf("path=") + 5, download.indexOf("&entitynum")))) {
            Sheet sheet = book.getSheetAt(0);
            assertEquals(3, sheet.getPhysicalNumberOfRows());
            assertEquals("赵一", sheet.getRow(0).getCell(0).getStringCellValue());
        }
    }
}
