/*
 * Tests the dialog that lists persons to add to, or update in, a payroll task. Every scripted run
 * first clicks addcount on the starting page to open the dialog. Later steps are tagged to act
 * inside it. The tests cover search, tick, export and add, the empty-selection and no-permission
 * stops, and the confirmation asked first when the tax calculation flag is on.
 */
package kd.swc.hsas.formplugin.web.calpersonlist;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;

import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.cache.CacheFactory;
import kd.bos.host.Scenario;
import kd.bos.host.ScenarioFiles;

class CalRefreshListPluginTest {
    /**
     * The JSON array is left unclosed on purpose; run appends the caller's steps and the closing
     * bracket.
     */
    private static final String OPEN = "[{\"click\": \"addcount\"}";

    private static Scenario.Result run(String steps) {
        return run(ScenarioFiles.load("p07/CalRefreshListPlugin"), steps);
    }

    /**
     * Builds the array as OPEN + "," + steps + "]". Each step after the first is tagged with view
     * hsas_calrefreshlist, unless it has a closeChild key. For example, "{click: addperson}"
     * becomes [{click: addcount}, {click: addperson, view: hsas_calrefreshlist}]. The result
     * replaces the scenario's steps before it runs.
     */
    private static Scenario.Result run(JSONObject sc, String steps) {
        JSONArray all = JSON.parseArray(OPEN + "," + steps + "]");
        // Index 0 is skipped because the opening click must stay on the starting page that owns
        // the addcount control.
        for (Object step : all.subList(1, all.size())) {
            if (!((JSONObject) step).containsKey("closeChild")) {
                ((JSONObject) step).put("view", "hsas_calrefreshlist");
            }
        }
        sc.put("steps", all);
        return Scenario.run(sc);
    }

    @Test
    void searchedAndTickedPersonIsExportedAddedAndCounted() throws IOException {
        Scenario.Result r = ScenarioFiles.run("p07/CalRefreshListPlugin");
        assertTrue(r.logged("hsas_calrefreshlist[list]: rows addbill [201,202]"));
        // The count label shows 2 persons in total with 1 ticked.
        assertTrue(r.logged("hsas_calrefreshlist[list]: text toaddnum 共2人，已选1人"));
        assertTrue(r.logged("hsas_calrefreshlist[list]: rows addbill [202]"));
        // Reads this run's own log, not the global one, and takes the first download it finds.
        String line = r.log.stream().filter(l -> l.contains("action download ")).findFirst().orElseThrow(AssertionError::new);
        String url = line.substring(line.indexOf("tempfile/"));
        Sheet sheet = new XSSFWorkbook(CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(url)).getSheetAt(0);
        assertEquals("添加人员", sheet.getSheetName());
        assertEquals("版本号", sheet.getRow(0).getCell(0).getStringCellValue());
        assertEquals("F202", sheet.getRow(1).getCell(1).getStringCellValue());
        assertEquals("停发", sheet.getRow(1).getCell(4).getStringCellValue());
        // The service gets task 11 with 202 in the second argument and two empty lists. The tax
        // test below instead sends 203 in the fourth argument.
        assertTrue(r.logged("mservice: hscs.ICalPersonService.updateCalPerson [11,[202],[],[]]"));
        assertTrue(r.logged("showForm hsas_caldorefreshprog {\"showType\":\"Modal\",\"params\":{\"calTaskId\":11,"
            + "\"taskName\":\"更新核算人员_一月工资\",\"refreshTotalNum\":1}}"));
        // After the add, the task's calpersoncount is written as 2.
        assertTrue(r.changes.stream().anyMatch(c -> c.startsWith("updated hsas_calpayrolltask {\"calpersoncount\":2")));
    }

    @Test
    void nothingTickedOrNoRightStopsTheActions() {
        // With nothing ticked, addperson and btnexport each stop with a tip and do nothing else.
        Scenario.Result r = run("{\"click\": \"addperson\"}, {\"click\": \"btnexport\"}");
        assertTrue(r.logged("notification.tip 请勾选需要操作的数据。"));
        assertTrue(r.logged("notification.tip 请勾选需要导出的数据。"));
        JSONObject sc = ScenarioFiles.load("p07/CalRefreshListPlugin");
        // Denying this hsas_calperson permission entry turns the add into an error message. No
        // updateCalPerson call is logged.
        sc.put("deny", new String[] {"hsas_calperson/2B+P9JO85L/T"});
        Scenario.Result denied = run(sc, "{\"select\": [201]}, {\"click\": \"addperson\"}");
        assertTrue(denied.logged("notification.error 无“核算名单”的“更新核算人员”权限，请联系管理员。"));
        assertTrue(denied.log.stream().noneMatch(l -> l.contains("updateCalPerson")));
    }

    @Test
    void updateOfTaxTaskAsksFirstThenSendsTheUpdateList() {
        JSONObject sc = ScenarioFiles.load("p07/CalRefreshListPlugin");
        // Setting opentaxcal to "1" on the first rule row makes the refresh ask for confirmation
        // first.
        P07Scenarios.rows(sc, "hsas_calrule").getJSONObject(0).put("opentaxcal", "1");
        // The service call appears only after the confirm step answers Yes.
        Scenario.Result r = run(sc, "{\"click\": \"toupdateap\"}, {\"select\": [203]}, {\"click\": \"btnok\"}, {\"confirm\": \"Yes\"}");
        assertTrue(r.logged("confirm doRefresh 若核算人员已经生成个税人员报送数据，更新核算人员时将重新生成个税人员报送数据，是否继续？"));
        assertTrue(r.logged("mservice: hscs.ICalPersonService.updateCalPerson [11,[],[],[203]]"));
    }
}
