/*
 * Covers printing salary slips from the calculation person list. Printing opens the print scheme
 * picker with the printable ids, a message comparing selected and printable counts, and the task,
 * rule and payroll group values. A stages scenario prints 2 of 3 selected rows. With no selection
 * the whole task is used. A threshold, a maximum and a denied permission each stop the print.
 */
package kd.swc.hsas.formplugin.web.cal;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;

import kd.bos.host.Scenario;
import kd.bos.host.ScenarioFiles;

class HSASSalarySlipPrintPluginTest {
    @Test
    void printOpensSchemePickerWithPrintableRows() {
        Scenario.Result r = ScenarioFiles.run("p14/HSASSalarySlipPrintPlugin");
        assertTrue(r.logged("showForm hsas_salslipprintselect"));
        // Both selected rows, 101 and 102, are printable.
        assertTrue(r.logged("\"pkids\":[101,102]"));
        assertTrue(r.logged("本次选中数据2条，可打印数据2条"));
        // The rule and group values are passed as strings and the task id as a number.
        assertTrue(r.logged("\"extParam\":{\"calTaskId\":11,\"calruleVid\":\"31\",\"payrollGroupVid\":\"41\"}"));
        Scenario.Result stages = ScenarioFiles.run("p14/HSASSalarySlipPrintPlugin_Stages");
        assertTrue(stages.logged("本次选中数据3条，可打印数据2条。请选择打印方案。"));
        assertTrue(stages.logged("\"pkids\":[2511,2512]"));
    }

    @Test
    void withoutSelectionTheWholeTaskIsPrintedUnderTheThreshold() {
        // With no select step the task's 3 rows are counted, and 2 of them print.
        Scenario.Result r = ScenarioFiles.run("p14/HSASSalarySlipPrintPlugin",
            "[ { \"operation\": \"printsalaryslip\" } ]");
        assertTrue(r.logged("\"pkids\":[101,102]"));
        assertTrue(r.logged("本次选中数据3条，可打印数据2条"));
    }

    @Test
    void limitsAndPermissionStopThePrint() {
        Scenario.Result over = ScenarioFiles.run("p14/HSASSalarySlipPrintPlugin", sc -> {
            // The run has no selection, so the whole task is counted against the threshold.
            sc.put("steps", JSONArray.parseArray("[ { \"operation\": \"printsalaryslip\" } ]"));
            // A threshold of 2 against the task's 3 rows makes the page ask the user to select.
            sc.getJSONObject("data").put("bos_customparam", JSONArray.parseArray(
                "[ { \"number\": \"SWC_HSAS_CALPERSON_OP_PRINT_THRESHOLD\", \"value\": \"2\" } ]"));
        });
        assertTrue(over.logged("notification.tip 数据量较大，请选择要执行的数据。"));
        // A maximum of 1 against 2 printable rows fails with a message.
        Scenario.Result max = ScenarioFiles.run("p14/HSASSalarySlipPrintPlugin", sc -> sc.getJSONObject("data").put("bos_customparam",
            JSONArray.parseArray("[ { \"number\": \"SWC_HSAS_CALPERSON_OP_PRINT_MAX_LIMIT\", \"value\": \"1\" } ]")));
        assertTrue(max.logged("message 打印失败：最多可打印1条数据。"));
        Scenario.Result denied = ScenarioFiles.run("p14/HSASSalarySlipPrintPlugin",
            sc -> sc.put("deny", JSONArray.parseArray("[ \"hsas_calperson/printsalaryslip\" ]")));
        assertTrue(denied.logged("notification.error 打印失败：未找到符合条件的数据"));
        assertFalse(denied.logged("showForm hsas_salslipprintselect"));
    }
}
