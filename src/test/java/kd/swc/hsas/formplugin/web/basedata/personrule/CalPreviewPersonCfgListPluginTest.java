package kd.swc.hsas.formplugin.web.basedata.personrule;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.host.Scenario;
import kd.swc.hsas.formplugin.web.basedata.P02Scenarios;

class CalPreviewPersonCfgListPluginTest {
    @Test
    void confirmPreviewsTheGroupsFilesThatMeetTheRule() {
        Scenario.Result r = P02Scenarios.run("CalPreviewPersonCfgListPlugin");
        assertTrue(r.logged("showForm hsas_previewpersonlist {\"billFormId\":\"hsas_calpersonprerunnew\",\"filters\":\"[id in [101, 102]]\""));
    }

    @Test
    void confirmNeedsRowsAndItemsOnRowsThatAttachThem() {
        Scenario.Result r = P02Scenarios.run("CalPreviewPersonCfgListPlugin", "[{\"operation\":\"donothing_confirm\"}]");
        assertTrue(r.logged("“常用筛选设置”必填，请至少填写一行数据。"));
        r = P02Scenarios.run("CalPreviewPersonCfgListPlugin", "[{\"set\":{\"field\":\"payrollgroup\",\"value\":1}},"
            + "{\"set\":{\"field\":\"payrollscene\",\"value\":5}},{\"set\":{\"field\":\"calbordermulbd\",\"value\":null,\"row\":1}},"
            + "{\"operation\":\"donothing_confirm\"}]");
        assertTrue(r.logged("常用筛选第2行业务项目不允许为空。"));
        assertFalse(r.logged("showForm hsas_previewpersonlist"));
    }
}
