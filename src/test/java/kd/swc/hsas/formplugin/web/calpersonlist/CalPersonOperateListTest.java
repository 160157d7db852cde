/*
 * Covers the delete, add, backup, refresh and audit operations of task 11's person list, run from
 * the p07/CalPersonOperateList scenarios. Tests load a scenario, change its rows through
 * P07Scenarios.rows or replace its steps, then check the logged confirmations, messages and saved
 * changes. Audit is checked both in the form and in the background. It runs in the form when a
 * custom parameter excludes it from asynchronous running. In the background, a progress form
 * reports batches and refusals.
 */
package kd.swc.hsas.formplugin.web.calpersonlist;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.host.Scenario;
import kd.bos.host.ScenarioFiles;

class CalPersonOperateListTest {
    @Test
    void deleteAddAndBackupOperationsOfTheList() {
        Scenario.Result r = ScenarioFiles.run("p07/CalPersonOperateList");
        // Of the two selected persons, 101 is deleted and the other is refused because F202 was
        // already calculated.
        assertTrue(r.logged("confirm deleteConfirm 删除选择的2条记录后，将无法恢复，确定要删除该记录？"));
        assertTrue(r.logged("\"title\":\"共2条，成功1条，失败1条。\",\"failList\":[\"F202：核算记录已计算，不能删除。\"]"));
        assertTrue(r.changes.contains("deleted hsas_calperson {\"id\":101}"));
        assertTrue(r.logged("hsas_getaddfilesprogress: text taglabel 获取成功可添加2人"));
        assertTrue(r.logged("showForm hsas_addpersontreelist"));
        assertTrue(r.logged("hsas_calpersonbakview[list]: title 核算名单备份 - 一月工资"));
    }

    /** The scenario with a system parameter that runs audit here instead of in the background, and other steps. */
    private static JSONObject withSteps(String steps) {
        JSONObject sc = ScenarioFiles.load("p07/CalPersonOperateList");
        sc.getJSONObject("data").put("bos_customparam", JSON.parseArray(
            "[{\"number\": \"SWC_HSAS_CALPERSON_OP_ASYNC_EXCLUDE\", \"value\": \"donothing_audit\"}]"));
        // The given steps replace the scenario's own steps entirely.
        sc.put("steps", JSON.parseArray(steps));
        return sc;
    }

    @Test
    void auditDropsPersonsChangedSinceCalculationWhenTheUserDeclines() {
        JSONObject sc = withSteps("[{\"select\": [101, 102]}, {\"operation\": \"donothing_audit\"}, {\"confirm\": \"No\"}]");
        // Person 101 was calculated on 2024-01-10, before the change logged on 2024-01-20 for file
        // 201. Person 102 was calculated on 2024-01-25, after it. Only F201 is listed as changed
        // since calculation, and declining still lets the audit succeed.
        P07Scenarios.rows(sc, "hsas_calperson").getJSONObject(0).put("caltime", "2024-01-10");
        P07Scenarios.rows(sc, "hsas_calperson").getJSONObject(1).put("caltime", "2024-01-25");
        sc.getJSONObject("data").put("hsas_personchangelog", JSON.parseArray(
            "[{\"salaryfile\": {\"entity\": \"hsas_salaryfile\", \"id\": 201}, \"createtime\": \"2024-01-20\"},"
                + " {\"salaryfile\": {\"entity\": \"hsas_salaryfile\", \"id\": 202}, \"createtime\": \"2024-01-20\"}]"));
        Scenario.Result r = Scenario.run(sc);
        assertTrue(r.logged("confirm continue_audit_callback 以下数据上次计算完成后调整过监听数据，需要重新计算，是否需要继续审核？"
            + "继续审核，将会自动生成回溯事件转到下期处理。 / F201"));
        assertTrue(r.logged("operation donothing_audit success=true"));

        // With only the changed person 101 chosen, declining leaves nothing to audit, so the
        // operation must not report success.
        JSONObject all = withSteps("[{\"select\": [101]}, {\"operation\": \"donothing_audit\"}, {\"confirm\": \"No\"}]");
        P07Scenarios.rows(all, "hsas_calperson").getJSONObject(0).put("caltime", "2024-01-10");
        // Reuses the first scenario's change log, so both runs see the same 2024-01-20 changes.
        all.getJSONObject("data").put("hsas_personchangelog", sc.getJSONObject("data").getJSONArray("hsas_personchangelog"));
        Scenario.Result dropped = Scenario.run(all);
        assertFalse(dropped.logged("operation donothing_audit success=true"));
    }

    @Test
    void refreshOfAllPersonsAsksFirstAndApprovedTaskRefusesChanges() {
        // With no person selected, refresh asks whether to take all persons. Answering Yes calls
        // the refresh service for task 11 with an empty id list.
        Scenario.Result r = ScenarioFiles.run("p07/CalPersonOperateList", "[{\"operation\": \"refreshcalperson\"}, {\"confirm\": \"Yes\"}]");
        assertTrue(r.logged("confirm chooseAllConfirm 未选择核算人员"));
        assertTrue(r.logged("mservice: hscs.ICalPersonService.getCalRefreshList [11,[],\"updateandadd\"]"));
        assertTrue(r.logged("showForm hsas_getrefreshprogress"));

        JSONObject approved = ScenarioFiles.load("p07/CalPersonOperateList");
        // Task status 8 is the approved state, which refuses both delete and add before any delete
        // confirmation appears.
        P07Scenarios.rows(approved, "hsas_calpayrolltask").getJSONObject(0).put("taskstatus", "8");
        approved.put("steps", JSON.parseArray("[{\"select\": [101]}, {\"operation\": \"delcalperson\"}, {\"operation\": \"addcalperson\"}]"));
        Scenario.Result refused = Scenario.run(approved);
        assertTrue(refused.logged("notification.error 核算任务已审批通过，不允许再删除核算人员。"));
        assertTrue(refused.logged("notification.error 核算任务已审批通过，不允许再添加核算人员。"));
        assertFalse(refused.logged("confirm deleteConfirm"));
    }

    @Test
    void auditSetsPickedPersonsAuditedAndTheBackgroundTaskReportsRefusals() {
        Scenario.Result r = ScenarioFiles.run("p07/CalPersonOperateList_Audit");
        // In the form run, persons 133 and 134 must both be saved with status 14.
        assertTrue(r.changes.stream().anyMatch(c -> c.contains("\"calstatus\":\"14\"") && c.contains("\"id\":133")));
        assertTrue(r.changes.stream().anyMatch(c -> c.contains("\"calstatus\":\"14\"") && c.contains("\"id\":134")));

        // Removing the custom parameter sends audit to the background. One tick completes both
        // batches, one selected person is refused, and only one status 14 change is saved.
        Scenario.Result async = ScenarioFiles.run("p07/CalPersonOperateList_Audit", sc -> {
            sc.getJSONObject("data").remove("bos_customparam");
            sc.put("steps", JSON.parseArray("[{\"select\": [131, 133]}, {\"operation\": \"donothing_audit\"}, {\"tick\": 1}]"));
        });
        assertTrue(async.logged("hsas_calpersonopprogress: text lblprogress 审核分批处理中，已完成 2/2张"));
        assertTrue(async.logged("\"title\":\"审核完成，共 2 条。成功 1 条，失败 1 条。\",\"errorMsg\":\"<>孙甲（F331）：仅能审核核算状态为“已计算”的核算记录。\""));
        assertTrue(async.changes.size() == 1 && async.changes.get(0).contains("\"calstatus\":\"14\""));
    }
}
