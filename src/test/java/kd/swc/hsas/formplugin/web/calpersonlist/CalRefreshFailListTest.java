/*
 * Tests the page that lists files which failed a calculation-person refresh. A scripted scenario
 * lists the failed rows, searches them and exports them. A second run seeds only the data, then
 * opens the list directly to check where each row's failure reason comes from. Because exported
 * reads the newest download in the global host log, it only sees exports made by runs that
 * finished before it is called.
 */
package kd.swc.hsas.formplugin.web.calpersonlist;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;

import kd.bos.cache.CacheFactory;
import kd.bos.host.Host;
import kd.bos.host.Scenario;
import kd.bos.host.ScenarioFiles;
import kd.bos.list.ListShowParameter;

class CalRefreshFailListTest {
    /**
     * Takes the last host-log line containing "action download " and cuts the URL from "tempfile/"
     * onward. It opens that temp file as an XSSF workbook and returns the given row of the first
     * sheet. If no download was logged it throws AssertionError. Every call reopens the workbook.
     */
    private static Row exported(int row) throws IOException {
        String line = Host.log().stream().filter(l -> l.contains("action download ")).reduce((a, b) -> b).orElseThrow(AssertionError::new);
        String url = line.substring(line.indexOf("tempfile/"));
        return new XSSFWorkbook(CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(url)).getSheetAt(0).getRow(row);
    }

    @Test
    void failedFilesAreListedSearchedAndExportedWithTheirUpdateType() throws IOException {
        Scenario.Result r = ScenarioFiles.run("p07/CalRefreshFailList");
        // The unfiltered list shows 201, 202 and 203, and 203 carries the delete update type. The
        // search later narrows the list to 202.
        assertTrue(r.logged("rows failbill [201,202,203]"));
        assertTrue(r.logged("cell updatetype 203 failbill 删除核算人员"));
        assertTrue(r.logged("rows failbill [202]"));
        // Row 0 of the export is the header row and row 1 is the first failed file.
        assertEquals("失败原因", exported(0).getCell(1).getStringCellValue());
        assertEquals("版本号", exported(0).getCell(2).getStringCellValue());
        Row first = exported(1);
        assertEquals("添加核算人员", first.getCell(0).getStringCellValue());
        assertEquals("F201", first.getCell(3).getStringCellValue());
        assertEquals("王五", first.getCell(4).getStringCellValue());
        assertEquals("已审核", first.getCell(6).getStringCellValue());
    }

    @Test
    void reasonOfAFileComesFromTheFailMapElseTheDefault() {
        // The empty step list makes the run seed data only, so the list is opened by hand below.
        ScenarioFiles.run("p07/CalRefreshFailList", "[]");
        Map<String, Object> failMsg = new LinkedHashMap<>();
        // Each failMsg key holds the ids of one operation kind: 201 among adds, none among
        // updates, 202 among deletes.
        failMsg.put("addFailIds", Arrays.asList(201L));
        failMsg.put("updateFailIds", Collections.emptyList());
        failMsg.put("delFailIds", Arrays.asList(202L));
        ListShowParameter p = new ListShowParameter();
        p.setBillFormId("hsas_calrefreshfaillist");
        p.setCustomParam("failMsg", failMsg);
        // Only 201 has a failMap entry, so 201 shows that text and 202 falls back to the default
        // reason.
        p.setCustomParam("failMap", Collections.singletonMap(201L, "缺少薪资档案版本。"));
        Host.open(p);
        // Host.open returns no Scenario.Result, so the checks read the global host log through
        // P07Scenarios.
        assertTrue(P07Scenarios.logged("cell errmsg 201 failbill 缺少薪资档案版本。"));
        assertTrue(P07Scenarios.logged("cell errmsg 202 failbill 不符合核算名单规则。"));
        assertTrue(P07Scenarios.logged("cell updatetype 202 failbill 删除核算人员"));
    }
}
