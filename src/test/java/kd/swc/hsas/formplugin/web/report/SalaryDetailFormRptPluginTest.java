/*
 * Drives the salary detail report form through its stored scenario and checks four things. These
 * are the required-field tips, the query parameters built from the user's settings, the block on
 * queries during an export, and the filter grid captions.
 */
package kd.swc.hsas.formplugin.web.report;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.form.control.FilterGrid;
import kd.bos.host.Scenario;
import kd.bos.host.ScenarioFiles;

class SalaryDetailFormRptPluginTest {
    @Test
    void queriesWithTheUsersSettingsAndBlocksQueriesWhileExporting() {
        Scenario.Result r = Scenario.run(ScenarioFiles.load("p15/SalaryDetailFormRptPlugin"));
        assertTrue(r.logged("notification.tip 请选择算发薪管理组织。"));
        assertTrue(r.logged("notification.tip 薪资截止年月不能早于薪资起始年月。"));
        assertTrue(r.logged("org=100"));
        assertTrue(r.logged("displayscheme=61"));
        // The expected text ends with the closing bracket of the logged parameter list, so these
        // must be its last fields.
        assertTrue(r.logged("openway=1, isshowzero=true, isshownull=true, isshowtotal=false, sumtypesign=1]"));
        assertTrue(r.logged("hsas_salarydetailrpt: rows 2"));
        assertTrue(r.logged("notification.error 正在执行导出操作，请稍后。"));
        // Exactly two log lines end with the refusal, one for each blocked query.
        assertEquals(2, r.log.stream().filter(l -> l.endsWith("query refused")).count());
        // Chosen employee numbers are held as one string, each followed by a semicolon.
        assertEquals("E01;E02;", r.view.getModel().getValue("employeefield"));
        assertTrue(r.logged("showForm hsas_salaryrptdisplayschm {\"pkId\":\"61\""));
        // the caption of a more-filter node replaces the field's own
        FilterGrid grid = r.view.getControl("filtergridap");
        assertEquals("[{fieldName=caltask.name, fieldCaption=核算任务名称}]", grid.getFilterColumns().toString());
    }

    /**
     * Exporting before any rows exist must not leave the export marked as running; otherwise the
     * later refresh would be refused with the export-in-progress error.
     */
    @Test
    void exportWithoutRowsTakesNoSlot() {
        Scenario.Result r = ScenarioFiles.run("p15/SalaryDetailFormRptPlugin", "[ { \"operation\": \"exportexcel\" }, { \"set\": { \"field\": \"org\", \"value\": 100 } },"
            + " { \"set\": { \"field\": \"period\", \"value\": \"B\" } },"
            + " { \"set\": { \"field\": \"startperiod\", \"value\": \"2024-01-01\" } },"
            + " { \"set\": { \"field\": \"endperiod\", \"value\": \"2024-02-01\" } },"
            + " { \"set\": { \"field\": \"calcurrency\", \"value\": 1 } }, { \"operation\": \"refresh\" } ]");
        assertFalse(r.logged("正在执行导出操作"));
        assertTrue(r.logged("hsas_salarydetailrpt: rows 2"));
    }
}
