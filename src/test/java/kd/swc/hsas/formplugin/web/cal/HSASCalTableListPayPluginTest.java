/*
 * Covers pay detail actions on the calculation table list. Creating pay details shows a progress
 * board and then a result page, logs a summary, refreshes the list and writes four changes. A rule
 * without a pay-out item cancels the operation and writes nothing. Viewing details opens the pay
 * detail list filtered by employees, tasks and month, or shows an error when no details exist.
 * Delete and disapprove ask first, each with its own wording.
 */
package kd.swc.hsas.formplugin.web.cal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.host.Scenario;
import kd.bos.host.ScenarioFiles;

class HSASCalTableListPayPluginTest {
    @Test
    void createPayPublishesDetailsShowsBoardThenResult() {
        Scenario.Result r = ScenarioFiles.run("p14/HSASCalTableListPayPlugin");
        assertTrue(r.logged("showForm hsas_caltaskprocess"));
        assertTrue(r.logged("showForm hsas_caloperationresult"));
        // 2 details created and 0 failed, from 1 task with 2 records, matching the oplog line.
        assertTrue(r.logged("生成发放明细成功 <span style='font-size:14px;color:#276FF5'>2 </span> 条"));
        assertTrue(r.logged("oplog createpay 已处理 1 个任务，共 2 条核算记录。生成发放明细成功 2 条，生成发放明细失败 0 条。"));
        assertTrue(r.logged("operation refresh"));
        // The first change inserts the detail for person 101 and the second sets paystatus 1.
        assertEquals(4, r.changes.size());
        assertTrue(r.changes.get(0).startsWith("inserted hsas_paydetail") && r.changes.get(0).contains("\"calpersonid\":101"));
        assertTrue(r.changes.get(1).contains("\"paystatus\":\"1\""));
    }

    @Test
    void ruleWithoutPayOutItemCreatesNothing() {
        Scenario.Result r = ScenarioFiles.run("p14/HSASCalTableListPayPlugin", sc -> {
            // Index 1 turns off ispayoutitem on the rule's second item entry.
            sc.getJSONObject("data").getJSONArray("hsas_calrule").getJSONObject(0).getJSONArray("calruleitementry")
                .getJSONObject(1).put("ispayoutitem", false);
            // The steps are replaced so that only person 101 goes through createpay.
            sc.put("steps", JSONArray.parseArray("[ { \"select\": [101] }, { \"operation\": \"createpay\" } ]"));
        });
        assertTrue(r.logged("operation createpay cancelled"));
        assertTrue(r.changes.isEmpty());
    }

    @Test
    void viewPayDetailOpensListOfEmployeesAndTaskOfTheMonth() {
        // paid marks both persons paid first, so there are details to view.
        Scenario.Result r = ScenarioFiles.run("p14/HSASCalTableListPayPlugin", P14PayData::paid);
        // The defaults hold both employee numbers, task T001 and the first and last day of the
        // month.
        assertTrue(r.logged("\"billFormId\":\"hsas_paydetail\",\"showType\":\"MainNewTabPage\",\"params\":{\"defaultEmpNumbers\":[\"E001\",\"E002\"],"
            + "\"defaultTaskNumbers\":[\"T001\"],\"defaultDateMap\":{\"beginDate\":\"2024-03-01 00:00:00\",\"endDate\":\"2024-03-31 00:00:00\"}"));
        // Without that change, person 101 has no details, so the view reports an error.
        Scenario.Result none = ScenarioFiles.run("p14/HSASCalTableListPayPlugin",
            "[ { \"select\": [101] }, { \"operation\": \"donothing_viewpaydetail\" } ]");
        assertTrue(none.logged("notification.error 权限内记录未生成发放明细，无可查询数据。"));
    }

    @Test
    void deleteAndDisapproveAskFirstWithTheirOwnWording() {
        // The first delete runs with a selection. After an empty select clears it, the second
        // delete asks about all details.
        Scenario.Result r = ScenarioFiles.run("p14/HSASCalTableListPayPlugin",
            "[ { \"select\": [101] }, { \"operation\": \"deletepaydetail\" }, { \"select\": [] }, { \"operation\": \"deletepaydetail\" } ]");
        assertTrue(r.logged("confirm asyncBatchConfirm 将删除生成的发放明细"));
        assertTrue(r.logged("confirm asyncBatchConfirm 默认对全部发放明细进行删除"));
        Scenario.Result d = ScenarioFiles.run("p14/HSASCalTableListPayPlugin",
            "[ { \"select\": [101] }, { \"operation\": \"disapprove\" } ]");
        assertTrue(d.logged("confirm asyncBatchConfirm 反审批时，会将已解薪的代发单对应数据废弃，确定继续？"));
    }

    /** The scenario with both persons' pay details created, viewed. */
    static final class P14PayData {
        /**
         * Sets paystatus 1 on each person in the data, then replaces the steps so that 101 and 102
         * are selected and their details viewed.
         */
        static void paid(JSONObject sc) {
            for (Object p : sc.getJSONObject("data").getJSONArray("hsas_calperson")) {
                ((JSONObject) p).put("paystatus", "1");
            }
            sc.put("steps", JSONArray.parseArray("[ { \"select\": [101, 102] }, { \"operation\": \"donothing_viewpaydetail\" } ]"));
        }
    }
}
