/*
 * Tests the buttons of the tax person list. Each button opens a related page scoped to the current
 * task: tax declarations, tax withholding results filtered by period and tax category, and
 * direct-send task records. Changing the rule's trdtaxcalmode switches to the direct-declaration
 * record page. Removing the payroll task leads to an error or to a filter that matches nothing.
 */
package kd.swc.hsas.formplugin.web.calpersonlist;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.host.Scenario;
import kd.bos.host.ScenarioFiles;

class HSASTaxPersonListPluginTest {
    @Test
    void buttonsOpenDeclarationResultAndSendRecordPagesOfTheTask() {
        Scenario.Result r = ScenarioFiles.run("p07/HSASTaxPersonListPlugin");
        // The task id is passed to the declaration list as the string "11".
        assertTrue(r.logged("hsas_taxpersonlist: showForm hsas_taxdeclarelist {\"showType\":\"MainNewTabPage\",\"params\":{\"calTaskId\":\"11\","));
        // The withholding results are filtered to period 202401 and tax category 63.
        assertTrue(r.logged("hsas_taxpersonlist: showForm hsas_templatetablist_tax {\"billFormId\":\"hsas_taxresult\","
            + "\"filters\":\"[belongperiod = 202401 and (taxcategory in [63])]\""));
        assertTrue(r.logged("\"sceneType\":\"3\""));
        assertTrue(r.logged("\"tabName\":\"个税扣缴结果列表 - 一月工资\""));
        assertTrue(r.logged("\"formOp\":\"taxwithholddcl\""));
        assertTrue(r.logged("hsas_taxpersonlist: showForm bos_list {\"billFormId\":\"hsas_taxdirecttaskrecord\","
            + "\"filters\":\"[belongperiod = 202401]\""));
    }

    @Test
    void directDeclarationModeAndMissingTaskTakeOtherWays() {
        JSONObject sc = ScenarioFiles.load("p07/HSASTaxPersonListPlugin");
        // With trdtaxcalmode "2" on the rule, the record button opens the record query page with
        // isTaxDirect true.
        P07Scenarios.rows(sc, "hsas_calrule").getJSONObject(0).put("trdtaxcalmode", "2");
        sc.put("steps", JSON.parseArray("[{\"operation\": \"donothing_viewtaxpersonrecord\"}]"));
        Scenario.Result direct = Scenario.run(sc);
        assertTrue(direct.logged("showForm hsbp_standardlist_tab {\"billFormId\":\"hsas_taxpersonrecordquery\","
            + "\"showType\":\"MainNewTabPage\",\"params\":{\"calTaskId\":\"11\",\"isTaxDirect\":true}}"));

        JSONObject gone = ScenarioFiles.load("p07/HSASTaxPersonListPlugin");
        // With no payroll task row, the task lookup fails. The import button shows an error, and
        // the send-record page gets the always-false filter 1 != 1.
        gone.getJSONObject("data").remove("hsas_calpayrolltask");
        gone.put("steps", JSON.parseArray("[{\"operation\": \"donothing_taxresultimport\"}, {\"operation\": \"donothing_viewsendrecord\"}]"));
        Scenario.Result r = Scenario.run(gone);
        assertTrue(r.logged("notification.error 当前核算任务信息查询失败。"));
        assertTrue(r.logged("\"filters\":\"[1 != 1]\""));
    }
}
