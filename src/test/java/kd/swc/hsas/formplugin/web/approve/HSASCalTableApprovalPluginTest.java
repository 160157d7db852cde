/*
 * Runs the calculation-table approval detail scenario and checks how its tabs, lists and toolbar
 * actions behave. The default run covers the tabs built from the template, the salary detail
 * report filtered to the bill's table ids and the pay-detail list. It also covers the add dialog
 * for task 101 and the page-cache record of a removed person. Other runs swap in single toolbar
 * clicks or deny a permission. Some use giveTheApproverASpecialRule, so the tabs follow the
 * approver's special rule instead of the template.
 */
package kd.swc.hsas.formplugin.web.approve;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.host.Scenario;
import kd.bos.host.ScenarioFiles;

class HSASCalTableApprovalPluginTest {
    @Test
    void tabsFollowTemplateAndRemovedPersonLeavesTheCounts() {
        Scenario.Result r = ScenarioFiles.run("p11/HSASCalTableApprovalPlugin");
        assertTrue(r.logged("\"name\":\"明细\""));
        assertTrue(r.logged("showForm hsas_salarydetailrpt_inh"));
        // Both fragments must appear: the id filter lists 3000000001, 3000000002 and 3000000004,
        // and the report logs three rows.
        assertTrue(r.logged("[id in [3000000001, 3000000002, 3000000004]]") && r.logged("hsas_salarydetailrpt_inh: rows 3"));
        assertTrue(r.logged("\"billFormId\":\"hsas_approvepaydetail\",\"filters\":\"[id in [71]]\""));
        assertTrue(r.logged("showForm hsas_calapprovebilllist {\"showType\":\"Modal\",\"params\":{\"calTaskIds\":[101]}}"));
        // deleteCalTableIds is stored in the page cache as JSON text, and it must hold an entry
        // mapping 3000000002 to 1.
        assertTrue(r.view.getPageCache().get("deleteCalTableIds").contains("\"3000000002\":1"));
    }

    @Test
    void candidatesForAddingSkipStoppedPersonsAndOnesOnTheBill() {
        // The step list given here replaces the scenario's steps with a single click on baradd.
        // The add candidates must then be filtered down to 3000000003 only.
        Scenario.Result r = ScenarioFiles.run("p11/HSASCalTableApprovalPlugin",
            "[ { \"view\": \"hsas_calapprovebilldetail\", \"itemClick\": \"baradd\" } ]");
        assertTrue(r.logged("\"billFormId\":\"hsas_approvecalpersonf7\",\"filters\":\"[id in [3000000003]]\""));
        Scenario.Result denied = ScenarioFiles.run("p11/HSASCalTableApprovalPlugin", sc -> {
            // The deny list withholds one permission item on hsas_approvebill, so bardel must stop
            // with the no-modify-permission error and never open the bill list.
            sc.put("deny", JSONArray.parseArray("[\"hsas_approvebill/4715a0df000000ac\"]"));
            sc.put("steps", JSONArray.parseArray("[ { \"view\": \"hsas_calapprovebilldetail\", \"itemClick\": \"bardel\" } ]"));
        });
        assertTrue(denied.logged("notification.error 无“薪资审批单”的“修改”权限，请联系管理员。"));
        assertFalse(denied.logged("showForm hsas_calapprovebilllist"));
    }

    @Test
    void specialRuleOfTheApproverChoosesTheTabs() {
        Scenario.Result r = ScenarioFiles.run("p11/HSASCalTableApprovalPlugin", sc -> {
            giveTheApproverASpecialRule(sc);
            // With no steps, the run only opens the form, which is enough to check the tabs it
            // builds from the special rule.
            sc.remove("steps");
        });
        assertTrue(r.logged("\"items\":[{\"id\":\"tabpageap_0\",\"type\":\"TabPageAp\",\"items\":[],\"name\":\"发放\""));
        assertTrue(r.logged("\"billFormId\":\"hsas_approvepaydetail\""));
    }

    @Test
    void exportTakesEveryChosenSchemeWhenTheTabsDifferFromTheTemplate() {
        Scenario.Result r = ScenarioFiles.run("p11/HSASCalTableApprovalPlugin", sc -> {
            giveTheApproverASpecialRule(sc);
            // The three steps click export, close the scheme dialog returning two schemes with
            // their order, and answer Yes to the confirm that follows.
            sc.put("steps", JSONArray.parseArray("[ { \"view\": \"hsas_calapprovebilldetail\", \"itemClick\": \"barexport\" },"
                + " { \"view\": \"hsas_calapprovebilldetail\", \"closeChild\": { \"returnData\": { \"exportSchemes\": [\"明细\", \"发放\"], \"exportSeq\": [\"0\", \"1\"] } } },"
                + " { \"view\": \"hsas_calapprovebilldetail\", \"confirm\": \"Yes\" } ]"));
        });
        assertTrue(r.logged("hsas_calapprovebilldetail: download "));
        assertTrue(r.logged("hsas_approvepaydetail[list]: operation exportlist success=true"));
    }

    /** The current user's employee has job level P5, and the template's special rule for P5 shows only 发放. */
    private static void giveTheApproverASpecialRule(JSONObject sc) {
        // Employee 81 is tied to user 1, the current user in these runs.
        sc.getJSONObject("data").put("hrpi_employee", JSONArray.parseArray("[ { \"id\": 81, \"user\": 1 } ]"));
        // The job-relation row for employee 81 gives job level P5, the value the rule condition
        // compares against.
        sc.getJSONObject("data").put("hsas_approvespclrlquery", JSONArray.parseArray(
            "[ { \"id\": 81, \"hrpi_empjobrel\": { \"joblevel\": { \"name\": \"P5\" } } } ]"));
        // The condition is JSON stored as a string inside JSON, hence the escaped quotes. Its one
        // filter row compares hrpi_empjobrel.joblevel.name with P5 using compare type 17, and the
        // matching rule lists only 发放.
        sc.getJSONObject("data").getJSONArray("hsas_approvebilltpl").getJSONObject(0).put("specialentryentity", JSONArray.parseArray(
            "[ { \"condition\": \"{\\\"filterRow\\\":[{\\\"fieldName\\\":\\\"hrpi_empjobrel.joblevel.name\\\",\\\"compareType\\\":\\\"17\\\","
            + "\\\"value\\\":[\\\"P5\\\"]}]}\", \"approvespecialruleentity\": [ { \"apvspecialschename\": \"发放\" } ] } ]"));
    }
}
