/*
 * Tests the cover list where item values are entered per person. Saving unchanged data only shows
 * a tip. Saving changed values writes cover rows and returns a cancel-calculation request for the
 * calculated person, which opens the cancel progress page. Save-and-calculate sets the changed
 * persons to calstatus "4" and opens the calculation progress page. Delete with no chosen row
 * writes nothing.
 */
package kd.swc.hsas.formplugin.web.calpersonlist;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.host.Scenario;
import kd.bos.host.ScenarioFiles;

class ResultCoverListPluginTest {

    @Test
    void savedCoverValuesRollBackTheCalculatedPerson() {
        Scenario.Result r = ScenarioFiles.run("p06/ResultCoverListPlugin");
        assertTrue(r.logged("notification.tip 数据未作修改，无需保存。"));
        // The saved changes include value 9000 for person 5000000001 and value 300 for person
        // 5000000002, both with cover type 2.
        assertTrue(P06Scenarios.changed(r, "\"calperson\":5000000001,\"caltask\":11,\"covertype\":\"2\",\"id\":1000003,\"itemvalue\":\"9000\""));
        assertTrue(P06Scenarios.changed(r, "\"calperson\":5000000002,\"caltask\":11,\"covertype\":\"2\",\"id\":1000005,\"itemvalue\":\"300\""));
        // The returned request cancels one calculated person of task 11.
        assertTrue(r.logged("returnData {\"calRecordId\":1000007,\"calTaskId\":11,\"cancelCount\":1,\"calTaskName\":\"一月工资\",\"type\":\"cancelCal\"}"));
        assertTrue(r.logged("showForm hsas_cancelcalprogress"));
    }

    @Test
    void saveAndCalculateCalculatesTheChangedPersons() {
        // Selects two persons, picks item 701 in the item picker, confirms, sets item701 on row 1
        // to 100, then saves and calculates.
        Scenario.Result r = ScenarioFiles.run("p06/ResultCoverListPlugin", "[ { \"select\": [5000000001, 5000000002] },"
            + " { \"operation\": \"calresultcover\" },"
            + " { \"view\": \"hsas_coversalaryitem\", \"treeCheck\": { \"control\": \"treeviewap\", \"nodes\": [\"701\"] } },"
            + " { \"view\": \"hsas_coversalaryitem\", \"click\": \"btn_add\" }, { \"view\": \"hsas_coversalaryitem\", \"click\": \"btnok\" },"
            + " { \"view\": \"hsas_calresultcoverlist\", \"set\": { \"field\": \"item701\", \"value\": 100, \"row\": 1 } },"
            + " { \"view\": \"hsas_calresultcoverlist\", \"operation\": \"donothing_save_and_cal\" } ]");
        assertTrue(r.logged("notification.tip 正在计算，请稍后刷新页面查看数据。"));
        // The person with empnumber E002 moves to calstatus "4".
        assertTrue(P06Scenarios.changed(r, "\"calstatus\":\"4\",\"caltask\":11,\"empnumber\":\"E002\""));
        assertTrue(r.logged("showForm hsas_calprogress"));
    }

    @Test
    void deletingOrClearingNeedsAChosenRow() {
        // Selects all items and confirms, but no person row is chosen before delete, so the delete
        // stops.
        Scenario.Result r = ScenarioFiles.run("p06/ResultCoverListPlugin", "[ { \"operation\": \"calresultcover\" },"
            + " { \"view\": \"hsas_coversalaryitem\", \"click\": \"btn_selectallleft\" },"
            + " { \"view\": \"hsas_coversalaryitem\", \"click\": \"btn_add\" }, { \"view\": \"hsas_coversalaryitem\", \"click\": \"btnok\" },"
            + " { \"view\": \"hsas_calresultcoverlist\", \"operation\": \"donothing_delete\" } ]");
        assertTrue(r.logged("notification.tip 请至少选择一个薪资档案。"));
        // No cover data row is inserted.
        assertFalse(r.logged("inserted hsas_calresultcoverdata"));
    }
}
