/*
 * Checks the preview person config list. Confirm opens the person preview limited to the matching
 * file ids, and an empty or incomplete filter row stops it.
 */
package kd.swc.hsas.formplugin.web.basedata.personrule;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.host.Scenario;
import kd.bos.host.ScenarioFiles;

class CalPreviewPersonCfgListPluginTest {
    @Test
    void confirmPreviewsTheGroupsFilesThatMeetTheRule() {
        Scenario.Result r = ScenarioFiles.run("p02/CalPreviewPersonCfgListPlugin");
        // Files 101 and 102 meet the rule. calbordermulbd is locked on row 0 and editable on row
        // 1.
        assertTrue(r.logged("showForm hsas_previewpersonlist {\"billFormId\":\"hsas_calpersonprerunnew\",\"filters\":\"[id in [101, 102]]\""));
        assertTrue(r.logged("enable calbordermulbd row 0 false"));
        assertTrue(r.logged("enable calbordermulbd row 1 true"));
    }

    @Test
    void confirmNeedsRowsAndItemsOnRowsThatAttachThem() {
        Scenario.Result r = ScenarioFiles.run("p02/CalPreviewPersonCfgListPlugin", "[{\"operation\":\"donothing_confirm\"}]");
        assertTrue(r.logged("“常用筛选设置”必填，请至少填写一行数据。"));
        // With group and scene filled but calbordermulbd cleared on index 1, the error names row
        // 2, since rows are counted from one.
        r = ScenarioFiles.run("p02/CalPreviewPersonCfgListPlugin", "[{\"set\":{\"field\":\"payrollgroup\",\"value\":1}},"
            + "{\"set\":{\"field\":\"payrollscene\",\"value\":5}},{\"set\":{\"field\":\"calbordermulbd\",\"value\":null,\"row\":1}},"
            + "{\"operation\":\"donothing_confirm\"}]");
        assertTrue(r.logged("常用筛选第2行业务项目不允许为空。"));
        assertFalse(r.logged("showForm hsas_previewpersonlist"));
    }
}
