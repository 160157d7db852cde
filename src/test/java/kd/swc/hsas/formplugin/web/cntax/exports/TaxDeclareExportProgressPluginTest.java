/*
 * Checks the progress page that exports tax withholding declarations. The first test runs the
 * stored scenario and checks the logged download link, the parent refresh and the recorded
 * changes. It then reads the workbook back from the temp-file cache and compares its rows in
 * order. The second test edits the same scenario so the task fails, and expects an error on the
 * parent with nothing downloaded or changed.
 */
package kd.swc.hsas.formplugin.web.cntax.exports;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.cache.CacheFactory;
import kd.bos.host.Scenario;
import kd.bos.host.ScenarioFiles;
import kd.bos.impt.ExcelReader;
import kd.bos.impt.SheetHandler;

class TaxDeclareExportProgressPluginTest {
    @Test
    void exportWritesTheTemplateColumnsInListOrderAndMarksRecords() throws IOException {
        Scenario.Result r = ScenarioFiles.run("p08/TaxDeclareExportProgressPlugin");
        // The same URL is matched in the log and then used as the temp-cache key to read the file,
        // so both uses must agree exactly.
        String url = "tempfile/download.do?configKey=1&name=hsas_taxwithholdquery.xlsx";
        assertTrue(r.logged("download " + url + "&appId=hsas&entity=hsas_taxwithholddcl"));
        assertTrue(r.logged("hsas_taxwithholdquery: refresh"));
        assertEquals(3, r.changes.size());
        // The first change marks a declaration with status "1", and the third records completion 2
        // for the declaration entity; the middle change is not checked.
        assertTrue(r.changes.get(0).contains("\"declarestatus\":\"1\""));
        assertTrue(r.changes.get(2).contains("\"bizobject\":\"hsas_taxwithholddcl\",\"complete\":2"));
        List<String> rows = new ArrayList<>();
        new ExcelReader().read(CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(url), new SheetHandler() {
            @Override
            public void handleRow(ParsedRow row) {
                // Joining each row's cell values with "|" turns the sheet into one list of
                // strings, so the header and the data rows are checked in a single comparison.
                rows.add(String.join("|", row.getData().values()));
            }
        });
        assertEquals(List.of("工号|姓名|收入额", "E001|张三|8000", "E002|李四|9000"), rows);
    }

    @Test
    void taskErrorIsShownOnTheParentAndClosesThePage() throws IOException {
        JSONObject s = ScenarioFiles.load("p08/TaxDeclareExportProgressPlugin");
        s.getJSONObject("params").remove("idList");
        s.getJSONObject("params").put("markComplete", false);
        Scenario.Result r = Scenario.run(s);
        assertTrue(r.log.stream().anyMatch(l -> l.startsWith("hsas_taxwithholdquery: notification.error")));
        assertTrue(r.logged("progressbar.stop progressbarap"));
        assertFalse(r.logged("download"));
        assertTrue(r.changes.isEmpty());
    }
}
