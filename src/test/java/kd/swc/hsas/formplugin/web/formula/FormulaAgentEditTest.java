/*
 * Checks the formula assistant on the formula edit form. It opens with the configured agent and
 * stores a chat record carrying the formula's salary item and country. It renders answer cards,
 * with replace and insert buttons on the first, and writes the answer into the editor through
 * setValue or insertValue. Without a salary item the assistant does not open.
 */
package kd.swc.hsas.formplugin.web.formula;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.host.Scenario;
import kd.bos.host.ScenarioFiles;

class FormulaAgentEditTest {
    @Test
    void assistantChatsWithTheFormulaContextAndWritesItsAnswerIntoTheEditor() {
        Scenario.Result r = ScenarioFiles.run("p12/FormulaAgentEdit");
        assertTrue(r.logged("assistant show customcontrolap {\"agents\":[\"2403695658608489472:PROCESS\"],\"title\":\"计算公式助手\""));
        // The chat payload is JSON nested inside a string, hence the escaped quotes around
        // salaryitem_name and country_id.
        assertTrue(r.changes.stream().anyMatch(c -> c.contains("inserted gai_chat") && c.contains("salaryitem_name\\\":\\\"绩效奖金")
            && c.contains("country_id\\\":\\\"0")));
        // Card t1 offers the replace and insert buttons, while card t2 offers none.
        assertTrue(r.logged("buttonCard t1 [\"replaceFormula:替换公式体\",\"insertFormula:插入公式体\"]"));
        assertTrue(r.logged("buttonCard t2 []"));
        assertTrue(r.logged("\"method\":\"setValue\",\"value\":\"\\n结果 = SL[绩效奖金] * 1.2\\n\""));
        assertTrue(r.logged("\"method\":\"insertValue\",\"value\":\"\\n结果 = SL[绩效奖金] * 1.2\\n\""));
        assertTrue(r.logged("assistant event customcontrolap deprecateBtn {}"));
    }

    @Test
    void theAssistantNeedsASalaryItem() {
        Scenario.Result r = ScenarioFiles.run("p12/FormulaAgentEdit", sc -> {
            // Removing the salary item and running only the float operation stops at the tip,
            // before the assistant is shown.
            sc.getJSONObject("data").getJSONArray("hsas_formula").getJSONObject(0).remove("salaryitem");
            sc.put("steps", com.alibaba.fastjson.JSON.parseArray("[ { \"operation\": \"floatabovethecontainer\" } ]"));
        });
        assertTrue(r.logged("notification.tip 请先选择薪酬项目。"));
        assertFalse(r.logged("assistant show"));
    }
}
