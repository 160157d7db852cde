/*
 * Drives the salary detail mark list through scenario files. Adding a mark opens the reason dialog
 * modally with the selected person ids, saving stores the new mark, and cancelling takes persons
 * out of marks. The run helper swaps in a test's own steps and denied permission entries while
 * keeping the scenario's data. Further tests cover an empty selection, a cancel with nothing to
 * cancel, and a missing permission that stops the mark.
 */
package kd.swc.hsas.formplugin.web.salarydetailresult.mark;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.host.Scenario;
import kd.bos.host.ScenarioFiles;

class SalaryDetailResultMarkListPluginTest {
    @Test
    void marksSelectedPersonsThenCancelsOne() {
        Scenario.Result r = Scenario.run(ScenarioFiles.load("p15/SalaryDetailResultMarkListPlugin"));
        // Persons 102 and 103 are passed to the dialog as selectList, and the dialog must then
        // show 2 as their count.
        assertTrue(r.logged("showForm hsas_salarydtmarkedit {\"showType\":\"Modal\",\"params\":{\"selectList\":[102,103]}}"));
        assertTrue(r.logged("text calpersonnum 2"));
        assertTrue(r.logged("notification.success 保存成功"));
        assertTrue(r.logged("notification.success 取消成功。"));
        // the new mark keeps 102 only, the older one keeps 101 only
        assertTrue(r.changes.stream().anyMatch(c -> c.contains("\"calpersonid\":102") && c.contains("\"marknum\":1")
            && c.contains("\"markreason\":\"补发\"")));
        assertTrue(r.changes.stream().anyMatch(c -> c.contains("\"id\":501") && c.contains("\"marknum\":1")));
    }

    /**
     * Loads the base scenario, then replaces its steps with the given JSON array and its deny list
     * with the given entries, each written as entity/operation, such as
     * hsas_calperson/donothing_addmark.
     */
    private static Scenario.Result run(String steps, String... deny) {
        JSONObject sc = ScenarioFiles.load("p15/SalaryDetailResultMarkListPlugin");
        sc.put("steps", JSON.parseArray(steps));
        sc.put("deny", deny);
        return Scenario.run(sc);
    }

    @Test
    void nothingSelectedTakesEveryPermittedPersonOfTheTask() {
        Scenario.Result r = run("[ { \"operation\": \"donothing_addmark\" } ]");
        // With no row ticked, the plugin logs that all data is taken (未勾选数据时默认操作全部数据), and the
        // dialog gets all three ids 101, 102 and 103.
        assertTrue(r.logged("未勾选数据时默认操作全部数据。"));
        assertTrue(r.logged("\"selectList\":[101,102,103]"));
    }

    @Test
    void cancellingWithoutMarksOnlyTips() {
        // Cancelling the mark of person 102 alone must stop at the 暂无数据 (no data) tip and never
        // ask for a confirm.
        Scenario.Result r = run("[ { \"select\": [ 102 ] }, { \"operation\": \"donothing_cancelmark\" } ]");
        assertTrue(r.logged("notification.tip 暂无数据，无法执行该操作。"));
        assertFalse(r.logged("confirm"));
    }

    @Test
    void missingDataRulesStopTheMark() {
        // Denying the add-mark operation on hsas_calperson must block the mark with an error
        // naming the 核算名单 (calculation list), and the dialog must not open.
        Scenario.Result r = run("[ { \"select\": [ 102 ] }, { \"operation\": \"donothing_addmark\" } ]",
            "hsas_calperson/donothing_addmark");
        assertTrue(r.logged("notification.error 不能标记。您没有“核算名单”“"));
        assertFalse(r.logged("showForm"));
    }
}
