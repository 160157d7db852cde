/*
 * Checks the list of a task's imported data. Its columns come from the migration template, its
 * rows carry item values taken from entries, and button visibility and enablement follow the task
 * status. The second test closes the task, drops the verify-record parameter and removes the steps
 * before running.
 */
package kd.swc.hsas.formplugin.web.basedata.importtask.guide;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Scenario;
import kd.bos.host.ScenarioFiles;
import kd.bos.mvc.list.ListView;

class ImportTaskGuideViewBillListTest {
    @Test
    void columnsFollowTheTemplateAndRowsCarryItemValues() {
        Scenario.Result r = ScenarioFiles.run("p04/ImportTaskGuideViewBillList");
        // Columns are the sequence and status, the work number, then one column per template item,
        // so sl501 and ft601 appear as real columns.
        assertTrue(r.logged("columns [fseq, datastatus, empnumber, sl501, ft601]"));
        assertTrue(r.logged("rows [1,2]"));
        assertTrue(r.logged("rows [1,2,3]"));
        // In the default run audit, write-in and report viewing are visible, yet every action
        // button is disabled.
        assertTrue(r.logged("visible tblaudit,tblwritein,viewverifyreport true"));
        assertTrue(r.logged("enable import,tbldel,datapredeal,check,tblaudit,tblwritein,viewverifyreport,tblunaudit,tblunwritein false"));
        assertTrue(r.logged("hsas_importtaskguidebilledit: operation close"));
        // The first row's item columns hold typed values, a decimal amount and a date, rather than
        // raw text.
        DynamicObject first = ((ListView) r.view).getRows().get(0);
        assertEquals(new BigDecimal("5000.5"), first.get("sl501"));
        assertEquals("2025-03-01", new java.text.SimpleDateFormat("yyyy-MM-dd").format(first.getDate("ft601")));
    }

    @Test
    void closedTaskHidesEveryButton() {
        Scenario.Result r = ScenarioFiles.run("p04/ImportTaskGuideViewBillList", sc -> {
            // Status 8 hides every action button, and without a verify record id all three rows
            // are listed.
            sc.getJSONObject("data").getJSONArray("hsas_importtask").getJSONObject(0).put("taskstatus", "8");
            sc.getJSONObject("params").remove("verifyRecordId");
            sc.remove("steps");
        });
        assertTrue(r.logged("visible import,tbldel,datapredeal,check,tblaudit,tblwritein,tblunaudit,tblunwritein,viewverifyreport false"));
        assertTrue(r.logged("rows [1,2,3]"));
    }
}
