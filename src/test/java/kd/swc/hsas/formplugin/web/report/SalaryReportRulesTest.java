/*
 * Reruns the stored detail and sum report scenarios with changed steps, data, permissions and
 * parameters. It checks which records the pickers offer, when a query reruns, which fields the
 * period choice requires and how a cited inherited report queries.
 */
package kd.swc.hsas.formplugin.web.report;

import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.host.Scenario;
import kd.bos.host.ScenarioFiles;

/** Rules of the report bases: pickers, settings, period checks and the cited entry. */
class SalaryReportRulesTest {
    /**
     * Loads the detail report scenario and replaces its steps. When extra is given, extra's data
     * tables are merged into the scenario data, and its other keys, such as permOrgs, are put onto
     * the scenario itself.
     */
    private static Scenario.Result detail(String steps, String extra) {
        JSONObject sc = ScenarioFiles.load("p15/SalaryDetailFormRptPlugin");
        sc.put("steps", JSON.parseArray(steps));
        if (extra != null) {
            JSONObject more = JSON.parseObject(extra);
            sc.getJSONObject("data").putAll(more.getJSONObject("data"));
            // data is removed first so the later putAll does not replace the whole merged data
            // object with extra's partial one.
            more.remove("data");
            sc.putAll(more);
        }
        return Scenario.run(sc);
    }

    @Test
    void pickersOnlyOfferWhatTheUsersOrgsMayUse() {
        Scenario.Result r = detail("[ { \"f7\": { \"field\": \"payrollgroup\" } }, { \"gridF7\": { \"grid\": \"filtergridap\","
            + " \"field\": \"caltask.name\" } } ]", "{ \"permOrgs\": [ 100 ], \"data\": { \"hsas_payrollgrp\": ["
            + " { \"id\": 21, \"org\": { \"id\": 100 } }, { \"id\": 22, \"org\": { \"id\": 200 } } ],"
            + " \"perm_datarule\": [ { \"entity\": \"hsas_calpayrolltask\", \"property\": \"calstatus\", \"cp\": \"=\", \"value\": \"C\" } ] } }");
        // Group 22 belongs to org 200, so only 21 passes both the org filter and the id list.
        assertTrue(r.logged("showForm bos_list {\"billFormId\":\"hsas_payrollgrp\",\"filters\":\"[org.id in [100] and (id in [21])]\""));
        // The data rule on the payroll task is appended to the org filter of the grid picker.
        assertTrue(r.logged("filterF7 caltask.name filtergridap [org.id in [100], calstatus = C]{callFromRefBillEdit=true}"));
    }

    @Test
    void changedDisplaySettingsRunTheQueryAgain() {
        // Closing the settings child with isChange true triggers a new query attempt, which is
        // refused here.
        Scenario.Result r = detail("[ { \"operation\": \"donothing_setting\" },"
            + " { \"closeChild\": { \"returnData\": { \"isChange\": true } } } ]", null);
        assertTrue(r.logged("showForm hsas_salaryrptdisset {\"showType\":\"Modal\"") && r.logged("\"isChange\":false,\"reporttype\":1}"));
        assertTrue(r.logged("query refused"));
    }

    @Test
    void periodDimensionDecidesWhatMustBeFilled() {
        // calperiod is set before periodtype, so the later type change clears it, and the refresh
        // then asks for both.
        Scenario.Result r = detail("[ { \"set\": { \"field\": \"org\", \"value\": 100 } }, { \"set\": { \"field\": \"period\", \"value\": \"C\" } },"
            + " { \"set\": { \"field\": \"calcurrency\", \"value\": 1 } }, { \"set\": { \"field\": \"calperiod\", \"value\": 5 } },"
            + " { \"set\": { \"field\": \"periodtype\", \"value\": 4 } }, { \"operation\": \"refresh\" } ]", null);
        // choosing another period type clears the period chosen under the old one
        assertNull(r.view.getModel().getValue("calperiod"));
        assertTrue(r.logged("notification.tip 请填写“期间类型”和“期间”。"));
        assertTrue(r.logged("visible periodtype true"));
    }

    @Test
    void citedInheritedDetailReportQueriesAsTheDetailReportAndNeedsASubtotalType() {
        JSONObject sc = ScenarioFiles.load("p15/SalarySumFormRptPlugin");
        // Switches the sum scenario to the inherited detail report form and renames its report
        // type to match.
        sc.put("form", "hsas_salarydetailrpt_inh");
        sc.getJSONObject("data").getJSONArray("hsbp_rpttype").getJSONObject(0).put("number", "hsas_salarydetailrpt_inh");
        Scenario.Result r = Scenario.run(sc);
        assertTrue(r.logged("message 小计类型不能为空。"));
        sc.getJSONObject("params").put("sumtypesign", "2");
        r = Scenario.run(sc);
        // With subtotal type 2 the query runs with that type, and the logged form id is the base
        // detail report's.
        assertTrue(r.logged("sumtypesign=2, openway=2"));
        assertTrue(r.logged("\"formid\":\"hsas_salarydetailrpt\""));
    }
}
