/*
 * Checks result cover on the calculation person list: importing cover values, covering prorated
 * segments, and the rules that refuse a cover. Import saves the rows that pass, counts the
 * failures, rolls the covered person back to status 1 and shows the import result.
 * Import-and-calculate then adds a calculation record of type 1. The proration and refusal tests
 * start from the p06/ResultCoverListPlugin scenario and put their own calculation tables, records,
 * rules or steps into it.
 */
package kd.swc.hsas.formplugin.web.calpersonlist;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.host.Scenario;
import kd.bos.host.ScenarioFiles;

class CalPersonResultCoverOperateListTest {

    @Test
    void importCoversTheRowsThatPassAndRollsBackTheCalculatedPerson() {
        Scenario.Result r = ScenarioFiles.run("p06/CalPersonResultCoverOperateList");
        // Of three imported rows, the row for person 5000000001 is saved with value 8000.00 and
        // cover type 2, and the other two count as failures.
        assertTrue(P06Scenarios.changed(r, "\"calperson\":5000000001,\"caltask\":11,\"covertype\":\"2\",\"id\":1000004,\"itemvalue\":\"8000.00\""));
        assertTrue(P06Scenarios.changed(r, "\"failcount\":2"));
        // The covered person is updated to status 1 with calmainid 0.
        assertTrue(P06Scenarios.changed(r, "updated hsas_calperson {\"calmainid\":0,\"calstatus\":\"1\",\"caltask\":11,\"empnumber\":\"E001\""));
        assertTrue(r.logged("showForm hsas_resultcoverimportret {\"showType\":\"Modal\",\"params\":{\"traceId\":\"trace1\",\"coverType\":\"2\",\"total\":3,\"taskId\":11}}"));
    }

    @Test
    void importAndCalculateCalculatesTheCoveredPersonAgain() {
        // The steps open the import form, upload one file and press the import-and-calculate
        // button instead of the plain import.
        Scenario.Result r = ScenarioFiles.run("p06/CalPersonResultCoverOperateList", "[ { \"operation\": \"importcoverdata\" },"
            + " { \"view\": \"hsas_resultcoverimport\", \"upload\": { \"control\": \"btnupload\", \"files\": [ { \"uid\": \"1\", \"name\": \"c.xlsx\", \"url\": \"u1\" } ] } },"
            + " { \"view\": \"hsas_resultcoverimport\", \"click\": \"btn_import_and_cal\" } ]");
        assertTrue(P06Scenarios.changed(r, "inserted hsas_calrecord {\"batchnum\""));
        assertTrue(P06Scenarios.changed(r, "\"type\":\"1\""));
        // A record of type 1 must be written, and none of type 2.
        assertFalse(P06Scenarios.changed(r, "\"type\":\"2\""));
    }

    @Test
    void prorationCoverWorksOnAllPersonsWhenNoneIsTickedAndSavesTheSegment() {
        JSONObject sc = ScenarioFiles.load("p06/ResultCoverListPlugin");
        // Person 5000000001 has two segments of item 701: index 1 from 2025-01-01 and index 2 from
        // 2025-01-16. Item 702 has index 0 and no segment. Only the two 701 segments reach the
        // cover list, as the page state total of 2 shows.
        sc.getJSONObject("data").put("hsas_caltable", JSONArray.parseArray("[ { \"id\": 901, \"calpersonid\": 5000000001,"
            + " \"hsas_caltableentry\": [ { \"id\": 9011, \"salaryitem\": 701, \"slprorationindex\": 1, \"slstartdate\": \"2025-01-01\", \"calamountvalue\": 4000 },"
            + " { \"id\": 9012, \"salaryitem\": 701, \"slprorationindex\": 2, \"slstartdate\": \"2025-01-16\", \"calamountvalue\": 4500 },"
            + " { \"id\": 9013, \"salaryitem\": 702, \"slprorationindex\": 0, \"calamountvalue\": 500 } ] } ]"));
        // Sets row 1, the second segment, to 4200 and saves. The saved cover must point at segment
        // entry 9012 of item 701.
        sc.put("steps", JSONArray.parseArray("[ { \"operation\": \"prorationcover\" },"
            + " { \"view\": \"hsas_calresultcoverlist\", \"set\": { \"field\": \"covervalue\", \"value\": \"4200\", \"row\": 1 } },"
            + " { \"view\": \"hsas_calresultcoverlist\", \"operation\": \"donothing_save\" } ]"));
        Scenario.Result r = Scenario.run(sc);
        assertTrue(r.logged("notification.tip 未勾选数据时默认操作全部数据。"));
        assertTrue(r.logged("clientMethod entryentity.setPageState [{\"pageIndex\":1,\"pageRows\":20,\"total\":2}]"));
        assertTrue(P06Scenarios.changed(r, "\"covertype\":\"1\",\"id\":1000003,\"itemvalue\":\"4200\",\"modifytime\""));
        assertTrue(P06Scenarios.changed(r, "\"prorationitem\":9012,\"salaryitem\":701}"));
    }

    @Test
    void prorationCoverWithoutSegmentsIsRefused() {
        // Without the calculation table added above, the operation is refused before the cover
        // list opens.
        Scenario.Result r = ScenarioFiles.run("p06/ResultCoverListPlugin", "[ { \"operation\": \"prorationcover\" } ]");
        assertTrue(r.logged("勾选的核算人员不存在分段事件或没有可覆盖的薪酬项目，无需做分段结果覆盖处理。"));
        assertFalse(r.logged("showForm hsas_calresultcoverlist"));
    }

    @Test
    void coverIsRefusedWhileTheTaskIsBeingCalculated() {
        JSONObject sc = ScenarioFiles.load("p06/ResultCoverListPlugin");
        // A type 1 record with status 1 on task 11 counts as a calculation in progress and blocks
        // the cover.
        sc.getJSONObject("data").put("hsas_calrecord", JSONArray.parseArray("[ { \"id\": 61, \"caltask\": 11, \"type\": \"1\", \"status\": \"1\" } ]"));
        sc.put("steps", JSONArray.parseArray("[ { \"operation\": \"calresultcover\" } ]"));
        Scenario.Result r = Scenario.run(sc);
        assertTrue(r.logged("该核算任务存在计算中或计算回滚中的数据，请等待完成后再操作。"));
        assertFalse(r.logged("showForm hsas_coversalaryitem"));
    }

    @Test
    void withTaxCalculationOnADeclaredPersonCannotBeCovered() {
        JSONObject sc = ScenarioFiles.load("p06/ResultCoverListPlugin");
        // With tax calculation on and person 5000000001 marked as declared, the selection fails
        // the cover status rule and the item picker never opens.
        sc.getJSONObject("data").getJSONArray("hsas_calrule").getJSONObject(0).put("opentaxcal", true);
        sc.getJSONObject("data").getJSONArray("hsas_calperson").getJSONObject(0).put("taxdeclarestatus", "1");
        sc.put("steps", JSONArray.parseArray("[ { \"select\": [5000000001, 5000000003] }, { \"operation\": \"calresultcover\" } ]"));
        Scenario.Result r = Scenario.run(sc);
        assertTrue(r.logged("notification.error 只有核算状态为“未计算”、“税前计算完成”、“计算完成（且个税未锁定）”、“失败（且个税未锁定）”时，才允许结果覆盖。"));
        assertFalse(r.logged("showForm hsas_coversalaryitem"));
    }

    @Test
    void viewOperationsOpenTheTasksImportLogsAndChangeLog() {
        Scenario.Result r = ScenarioFiles.run("p06/ResultCoverListPlugin", "[ { \"operation\": \"viewimportdata\" }, { \"operation\": \"viewoplog\" } ]");
        // The import log list is filtered by bill number prefix, the current user and task 11. The
        // change log gets the task, precision, currency and salary item names keyed by id.
        assertTrue(r.logged("\"billFormId\":\"hsas_caltableimportlog\",\"filters\":\"[billno like IMPORT_hsas_calperson% and (creator = 1) and (caltask = 11)]\""));
        assertTrue(r.logged("showForm hsas_retcoveroplog {\"showType\":\"MainNewTabPage\",\"params\":{\"taskId\":11,\"personPageId\":\"page1\",\"precision\":2,\"currencyId\":1,"
            + "\"salaryItemMap\":{701:{\"itemid\":\"701\",\"itemname\":\"基本工资\"},702:{\"itemid\":\"702\",\"itemname\":\"绩效奖金\"}}}}"));
    }
}
