/*
 * Exercises formula saving through the setting page: save types a text into the editor and clicks
 * save, and error pulls the first error line out of that run's log. Tests then check the messages
 * for malformed formulas, the layout and executable form produced for a formula written without
 * spaces, and that a saved formula reopens with renamed items under their new names without
 * marking the page as changed.
 */
package kd.swc.hsas.formplugin.web.formula;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.host.Scenario;
import kd.bos.host.ScenarioFiles;

/** The formula language rules that saving a formula rests on, and the shown names of saved formulas. */
class FormulaRulesTest {
    /**
     * The change event and the save click become the only steps, so the editor holds exactly the
     * given text when it is saved.
     */
    private static Scenario.Result save(String text) {
        return ScenarioFiles.run("p12/FormulaSettingEdit", sc -> {
            JSONObject step = new JSONObject();
            step.put("custom", JSON.parseObject("{ \"key\": \"formulaeditor\", \"event\": \"change\" }"));
            // args is put as a plain value rather than built into the parsed JSON, so quotes and
            // newlines in the text need no escaping.
            step.getJSONObject("custom").put("args", text);
            sc.put("steps", JSON.parseArray("[" + step.toJSONString() + ", { \"itemClick\": \"bar_save\" } ]"));
        });
    }

    /** The error the page shows when the formula is saved, or null. */
    private static String error(String text) {
        // substring(20) strips the 20-character prefix "hsas_formula: error ", leaving the
        // message; a save with no error gives null.
        return save(text).log.stream().filter(l -> l.startsWith("hsas_formula: error ")).map(l -> l.substring(20))
            .findFirst().orElse(null);
    }

    @Test
    void brokenFormulasNameWhatIsWrong() {
        // Each case breaks one rule: 那么 missing after the condition, 结束如果 missing, no assignment
        // to 结果, an unknown function, an unknown BS property, an unclosed quote, an operator
        // without an operand and an unknown word.
        assertEquals("公式语法错误：“结果”附近缺少“那么”。", error("如果 SP[出勤天数] > 1 结果 = 1 结束如果"));
        assertEquals("公式语法错误：“1”附近缺少“结束如果”。", error("如果 SP[出勤天数] > 1 那么 结果 = 1"));
        assertEquals("公式中没有“结果”赋值。", error("如果 SP[出勤天数] > 1 那么 退出 结束如果"));
        assertEquals("函数“取小值”不存在。", error("结果 = 取小值(SL[基本工资], 1)"));
        assertEquals("项目属性“BS[绩效].[等级]”不存在。", error("结果 = BS[绩效].[等级]"));
        assertEquals("公式中的“\"”没有结束。", error("结果 = \"abc"));
        assertEquals("“*”附近缺少数值或项目。", error("结果 = SL[基本工资] + * 2"));
        assertEquals("无法识别“工资”。", error("结果 = 工资"));
    }

    @Test
    void keywordsMayTouchTheTextAndCommentsKeepTheirLines() {
        // Keywords touch their operands with no spaces, and a line comment and a block comment are
        // mixed in.
        Scenario.Result r = save("//全勤判断\n如果SP[出勤天数]>=22并且SL[基本工资]>0那么结果=1/*满勤*/否则结果=0结束如果");
        // originalexp is laid out again: spaces around operators, each branch on its own line
        // indented by four spaces, and both comments kept where they stood.
        assertTrue(r.changes.stream().anyMatch(c -> c.contains("\"originalexp\":\"//全勤判断\\n如果 SP[出勤天数] >= 22 并且 SL[基本工资] > 0 那么\\n"
            + "    结果 = 1 /*满勤*/\\n否则\\n    结果 = 0\\n结束如果\"")));
        // executeexp drops the comments, writes items as codes in braces and turns the keywords
        // into if, and, then, else and endif.
        assertTrue(r.changes.stream().anyMatch(c -> c.contains(
            "\"executeexp\":\"if {SP_0001} >= 22 and {SL_0001} > 0 then result = 1 else result = 0 endif\"")));
    }

    @Test
    void savedFormulasShowTheCurrentNamesOfTheirItems() {
        Scenario.Result r = ScenarioFiles.run("p12/FormulaSettingEdit", sc -> {
            JSONObject data = sc.getJSONObject("data");
            // With useuniquecodeexp on, the shown text is rebuilt from uniquecodeexp, so SL_0001
            // and FC_0001 come back under the current item name and the function name.
            data.put("hsbp_salaryparam", JSON.parseArray("[ { \"number\": \"formula\", \"value\": \"{\\\"useuniquecodeexp\\\":true}\" } ]"));
            // Renaming the item makes the stored originalexp out of date.
            data.getJSONArray("hsbs_salaryitem").getJSONObject(0).put("name", "基本薪资");
            data.getJSONArray("hsas_formula").getJSONObject(0).putAll(JSON.parseObject(
                "{ \"originalexp\": \"结果 = 取大值(SL[基本工资], 0)\", \"uniquecodeexp\": \"结果 = FC_0001(SL[SL_0001], 0)\" }"));
            sc.put("steps", new com.alibaba.fastjson.JSONArray());
        });
        assertTrue(r.logged("\"method\":\"init\",\"readOnly\":false,\"value\":\"结果 = 取大值(SL[基本薪资], 0)\""));
        assertEquals("结果 = 取大值(SL[基本薪资], 0)", r.view.getModel().getValue("originalexp"));
        // Refreshing the names on load must not count as an edit.
        assertEquals(false, r.view.getModel().getDataChanged());
    }
}
