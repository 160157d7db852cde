/*
 * Drives the formula simulated-calculation page through recorded scenarios and checks its log, its
 * model values and later views. The first test runs the default scenario end to end: an error
 * before trial persons are chosen, fetched values, a computed result, a reset notice, and a
 * reopened page that carries a failure message. Two variant scenarios then check what the launcher
 * displays. The other tests edit the scenario JSON in a lambda or pass replacement steps, to cover
 * a chosen currency that lacks exchange settings and the lookup of trial persons.
 */
package kd.swc.hsas.formplugin.web.formula;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.host.Scenario;
import kd.bos.host.ScenarioFiles;
import kd.bos.mvc.form.FormView;

class FormulaAnalogCalPluginTest {
    @Test
    void enteredValuesAreCalculatedAndAPersonsFetchedValuesAlone() {
        // The unmodified scenario; each assertion down to the launcher checks reads this one
        // result's log or final view.
        Scenario.Result r = ScenarioFiles.run("p12/FormulaAnalogCalPlugin");
        assertTrue(r.logged("notification.error 模拟取数依赖核算名单获取相关数据，请维护“试算人员”后再试。"));
        // The fetched value is logged under a key that joins the BS code and the BSP property code
        // with _@_.
        assertTrue(r.logged("\"BS_0001_@_BSP_0001\":1.2"));
        // The result is compared as a formatted string, so two decimal places are expected.
        assertEquals("6000.00", r.view.getModel().getValue("resultvalue"));
        assertTrue(r.logged("notification.tip 数据发生变更，模拟取数结果与模拟计算结果已重置。"));
        // The most recent view of this form is the reopened page, which is a different view from
        // r.view.
        FormView reloaded = kd.bos.host.Host.latest("hsas_formulaanalogcal");
        // compareTo ignores BigDecimal scale, so a stored 1.50 would still equal 1.5.
        assertEquals(0, new java.math.BigDecimal("1.5").compareTo((java.math.BigDecimal) reloaded.getModel().getValue("bs_0001_@_bsp_0001")));
        assertEquals("项目SP_0001没有值。", reloaded.getModel().getValue("failmsg"));
        assertTrue(r.logged("notification.tip 模拟计算失败。"));
        // The launcher shows the result the page holds at the end, typed in or fetched.
        assertTrue(ScenarioFiles.run("p12/FormulaAnalogCalPlugin-typed").shown("hsas_formulaanalogcal: fields {\"resultvalue\":\"6850.00\""));
        assertTrue(ScenarioFiles.run("p12/FormulaAnalogCalPlugin-fetched").shown("\"currency\":\"美元\",\"outputcurrency\":\"美元\",\"resultvalue\":\"7000.00\""));
    }

    @Test
    void aChosenCurrencyNeedsAnExchangeTableAndDate() {
        Scenario.Result r = ScenarioFiles.run("p12/FormulaAnalogCalPlugin", sc -> {
            // The currency id is set and the steps are replaced by one analogcal operation, so no
            // trial person or fetch happens first.
            sc.getJSONObject("params").put("currencyId", "1");
            sc.put("steps", JSON.parseArray("[ { \"operation\": \"analogcal\" } ]"));
        });
        assertTrue(r.logged("notification.error 尚未维护“汇率表”和“汇率日期”，请填写后重试。"));
        // The missing exchange settings must cancel the operation, not just raise the error.
        assertTrue(r.logged("operation analogcal cancelled"));
    }

    @Test
    void trialPersonsComeFromRecentTasksOfRulesUsingTheFormula() {
        // On the unpatched data, opening the calperson picker finds no usable calculation list.
        Scenario.Result none = ScenarioFiles.run("p12/FormulaAnalogCalPlugin", ("[ { \"f7\": { \"field\": \"calperson\" } } ]"));
        assertTrue(none.logged("notification.error 不存在可用的核算名单，请创建使用该计算公式的薪资核算任务后重试。"));
        Scenario.Result r = ScenarioFiles.run("p12/FormulaAnalogCalPlugin", sc -> {
            JSONObject data = sc.getJSONObject("data");
            // Rule 61 uses formula 501 in its item entry, which links the formula to that rule.
            data.put("hsas_calrule", JSON.parseArray("[ { \"id\": 61, \"iscurrentversion\": \"0\", \"calruleitementry\": [ { \"formula\": 501 } ] } ]"));
            // The first payroll task is pointed at rule 61 as a non-retro task of type 1 whose end
            // date lies far ahead.
            data.getJSONArray("hsas_calpayrolltask").getJSONObject(0).putAll(JSON.parseObject(
                "{ \"calrulev\": 61, \"tasktype\": \"1\", \"isretrotask\": false, \"enddate\": \"2099-01-31\" }"));
            // The first person is tied to salary file 7, which is added as status C, current
            // version and enabled.
            data.getJSONArray("hsas_calperson").getJSONObject(0).put("salaryfile", 7);
            data.put("hsas_salaryfile", JSON.parseArray("[ { \"id\": 7, \"status\": \"C\", \"iscurrentversion\": \"1\", \"enable\": \"1\" } ]"));
            sc.put("steps", JSON.parseArray("[ { \"f7\": { \"field\": \"calperson\" } } ]"));
        });
        // The picker is filtered to the task found through the rule and to salary file 7.
        assertTrue(r.logged("showForm bos_list {\"billFormId\":\"hsas_calperson\",\"filters\":\"[caltask.id in [71] and (salaryfile.id in [7])]\""));
    }
}
