/*
 * Tests the calculation list rule form. Pre-run opens the preview with the rule and area, and the
 * condition control's events are checked for a missing area and for broken custom logic.
 */
package kd.swc.hsas.formplugin.web.basedata.personrule;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.host.Scenario;
import kd.bos.host.ScenarioFiles;

class CalListRuleEditTest {
    @Test
    void preRunOpensThePreviewWithTheRuleAndArea() {
        Scenario.Result r = ScenarioFiles.run("p02/CalListRuleEdit");
        assertTrue(r.logged("showForm hsas_previewpersoncfg"));
        // The preview is opened with areatype 1 and country 0, the rule text appears in
        // rulecontentshow, and nothing named oldfield is logged.
        assertTrue(r.logged("\"areatype\":\"1\",\"country\":\"0\""));
        assertEquals("hsas_salaryfile.number like F00", r.view.getModel().getValue("rulecontentshow"));
        assertFalse(r.logged("oldfield"));
    }

    @Test
    void preRunWithoutConditionsIsStopped() {
        // With the area set but no conditions, pre-run stops with the conditions message and no
        // preview.
        Scenario.Result r = ScenarioFiles.run("p02/CalListRuleEdit",
            "[{\"set\":{\"field\":\"areatype\",\"value\":\"1\"}},{\"operation\":\"donothing_prerun\"}]");
        assertTrue(r.logged("请设置参数条件。"));
        assertFalse(r.logged("showForm hsas_previewpersoncfg"));
    }

    @Test
    void controlEventsNeedTheAreaAndBrokenLogicIsReported() {
        Scenario.Result r = ScenarioFiles.run("p02/CalListRuleEdit",
            "[{\"custom\":{\"key\":\"customcontrolap\",\"event\":\"openExpressView\"}}]");
        assertTrue(r.logged("请先维护国家/地区。"));
        // Custom logic "(1 AND 3" with one condition gives two failures, unmatched brackets and a
        // reference to missing condition 3, and the express view stays closed.
        r = ScenarioFiles.run("p02/CalListRuleEdit", "[{\"set\":{\"field\":\"areatype\",\"value\":\"1\"}},"
            + "{\"custom\":{\"key\":\"customcontrolap\",\"event\":\"setValue\",\"args\":\"{\\\"conditionExpressType\\\":\\\"custom\\\","
            + "\\\"conditionExpress\\\":\\\"(1 AND 3\\\",\\\"conditionList\\\":[{\\\"param\\\":\\\"a.b\\\",\\\"operator\\\":\\\"=\\\"}]}\"}},"
            + "{\"custom\":{\"key\":\"customcontrolap\",\"event\":\"openExpressView\"}}]");
        assertTrue(r.logged("\"failList\":[\"自定义逻辑的括号不匹配或为空。\",\"自定义逻辑引用了不存在的条件3。\"]"));
        assertFalse(r.logged("showForm hsbp_ruleexpressview"));
    }
}
