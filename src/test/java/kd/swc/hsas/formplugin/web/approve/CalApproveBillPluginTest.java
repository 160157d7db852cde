/*
 * Runs the calculation approval bill scenario and its variants. Saving rebuilds the rows from
 * staged persons and reports the one dropped. A locked bill refuses operations, unsubmit needs a
 * submitted bill, and a bill without a template version stops with an error. Switching templates
 * drops persons the new template rejects. Each variant edits the scenario JSON in the
 * ScenarioFiles.run callback before it runs.
 */
package kd.swc.hsas.formplugin.web.approve;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.host.Scenario;
import kd.bos.host.ScenarioFiles;

class CalApproveBillPluginTest {
    @Test
    void saveRebuildsRowsFromStagedPersonsAndDropsStoppedOne() {
        Scenario.Result r = ScenarioFiles.run("p11/CalApproveBillPlugin");
        String bill = r.changes.stream().filter(c -> c.startsWith("updated hsas_approvebill")).findFirst().orElseThrow();
        assertTrue(bill.contains("{\"calpersonid\":3000000001,\"caltableid\":11,"));
        assertTrue(bill.contains("{\"calpersonid\":3000000003,\"caltableid\":13,"));
        // The stopped person is absent from the saved rows, and the result form lists one removal
        // message for them.
        assertFalse(bill.contains("3000000004"));
        // The totals count three persons and three salary files after the drop, while the detail
        // report returned four rows.
        assertTrue(bill.contains("\"totalpersonnum\":3,\"totalsalaryfilenum\":3"));
        assertTrue(r.logged("hsas_salarydetailrpt_inh: rows 4"));
        assertTrue(r.logged("showForm bos_operationresult"));
        assertTrue(r.logged("\"failList\":[\"李四(004)的核算记录已被剔除。\"]"));
        // The save also updates the payroll task with approvestatus "0".
        assertTrue(r.changes.stream().anyMatch(c -> c.startsWith("updated hsas_calpayrolltask {\"approvestatus\":\"0\"")));
    }

    @Test
    void lockedBillRefusesOperationsAndUnsubmitNeedsSubmittedBill() {
        Scenario.Result locked = ScenarioFiles.run("p11/CalApproveBillPlugin", sc -> {
            // lockstatus "1" is the state that the tip below reports as the bill still being
            // generated, and the only step left is save.
            sc.getJSONObject("data").getJSONArray("hsas_approvebill").getJSONObject(0).put("lockstatus", "1");
            sc.put("steps", JSONArray.parseArray("[ { \"operation\": \"save\" } ]"));
        });
        assertTrue(locked.logged("notification.tip SP-01：审批单正在生成中，请稍后再试。"));
        // While the bill is locked, modify and submit are hidden and the save is cancelled with no
        // changes.
        assertTrue(locked.logged("visible bar_modify,bar_submit false"));
        assertTrue(locked.logged("operation save cancelled"));
        assertTrue(locked.changes.isEmpty());
        Scenario.Result unsubmit = ScenarioFiles.run("p11/CalApproveBillPlugin",
            "[ { \"operation\": \"unsubmit\" } ]");
        assertTrue(unsubmit.logged("notification.error 单据状态必须是已提交才能撤销。"));
    }

    @Test
    void billWithoutTemplateVersionStopsBeforeSummary() {
        Scenario.Result r = ScenarioFiles.run("p11/CalApproveBillPlugin", sc -> {
            // Without approvebilltplv and with no steps, opening the bill shows the template error
            // and never reaches the detail summary form.
            sc.getJSONObject("data").getJSONArray("hsas_approvebill").getJSONObject(0).remove("approvebilltplv");
            sc.remove("steps");
        });
        assertTrue(r.logged("notification.error 审批单模板功能已上线，导致历史数据无法使用，请选择审批单模板生成新的审批单。"));
        assertFalse(r.logged("showForm hsas_calapprovebilldetail"));
    }

    @Test
    void switchingTemplateDropsPersonsTheNewOneRejects() {
        Scenario.Result r = ScenarioFiles.run("p11/CalApproveBillPlugin", sc -> {
            JSONObject tpl = sc.getJSONObject("data").getJSONArray("hsas_approvebilltpl").getJSONObject(0);
            // Clones template 901 under id 9000000902 and renumbers its entry ids 9011, 9012, 9021
            // and 9022 to 9031, 9032, 9041 and 9042 so they do not clash.
            sc.getJSONObject("data").getJSONArray("hsas_approvebilltpl").add(JSONObject.parseObject(tpl.toJSONString()
                .replace("\"id\":901", "\"id\":9000000902").replace("9011", "9031").replace("9012", "9032")
                .replace("9021", "9041").replace("9022", "9042")));
            // The steps run changetpl, confirm with Yes, then close the picker, returning the new
            // template history id and the template id.
            sc.put("steps", JSONArray.parseArray("[ { \"operation\": \"changetpl\" }, { \"confirm\": \"Yes\" },"
                + " { \"closeChild\": { \"returnData\": { \"approveBillTplHisId\": 9000000902, \"approveBillTplId\": 9000000900 } } } ]"));
        });
        assertTrue(r.logged("showForm hsas_calviewapprovebill"));
        // Person 3000000001 is paired with 11, the caltableid saved for that person in the first
        // test.
        assertTrue(r.logged("\"3000000001\":\"11\""));
        // After the switch, one record whose stop status is stop or end is removed automatically.
        assertTrue(r.logged("notification.tip 切换模板成功，1条核算记录停缓发状态为“停”或“止”，已为您自动剔除。"));
    }

    @Test
    void billOpenedWithoutParentPageStillLoadsItsSummary() {
        Scenario.Result r = ScenarioFiles.run("p11/CalApproveBillPlugin", sc -> {
            // With no parent page and no steps, the bill still opens its summary form.
            sc.remove("parent");
            sc.remove("steps");
        });
        assertTrue(r.logged("showForm hsas_calapprovebilldetail"));
    }
}
