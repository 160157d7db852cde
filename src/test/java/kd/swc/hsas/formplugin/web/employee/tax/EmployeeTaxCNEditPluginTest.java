/*
 * Runs the stored p09/EmployeeTaxCNEditPlugin scenario for the employee tax edit form three times:
 * once as stored, and twice with a JSON array of steps passed in. Each run is checked through
 * saved changes, log lines and the final model. The cases are a new record filled from employee
 * and assignment data, an employee and tax unit that already have a record, which loads that
 * record on Yes, and a quit date earlier than the employment date, which gets cleared.
 */
package kd.swc.hsas.formplugin.web.employee.tax;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.host.Scenario;
import kd.bos.host.ScenarioFiles;

class EmployeeTaxCNEditPluginTest {
    @Test
    void newRecordTakesEmployeeAndAssignmentDataAndTurnsToView() {
        Scenario.Result r = ScenarioFiles.run("p09/EmployeeTaxCNEditPlugin");
        // Assignment, admin org and taxpayer number must all appear in the same inserted change
        // string, not spread over several inserts.
        assertTrue(r.changes.stream().anyMatch(c -> c.startsWith("inserted hrpi_employeetaxcn") && c.contains("\"assignment\":71")
            && c.contains("\"adminorg\":300") && c.contains("\"taxpayernum\":\"440301199001011234\"")));
        assertTrue(r.logged("title 员工个税信息 - 张三"));
        assertTrue(r.logged("visible donothing_edit,donothing_hisversioninfo true"));
    }

    @Test
    void existingEmployeeAndUnitOpensExistingRecordOnYes() {
        Scenario.Result r = ScenarioFiles.run("p09/EmployeeTaxCNEditPlugin", "[{ \"set\": { \"field\": \"startdate\", \"value\": \"2026-01-01\" } },"
            + "{ \"set\": { \"field\": \"taxunit\", \"value\": 91 } }, { \"set\": { \"field\": \"employee\", \"value\": 12 } },"
            + "{ \"confirm\": \"Yes\" }]");
        assertTrue(r.logged("员工“李四”在纳税单位“深圳纳税单位”下已有员工个税信息，是否打开已有数据？"));
        assertTrue(r.logged("load 501"));
        // After Yes the form holds record 501 and nothing is written, because the existing record
        // is loaded instead of a new one being saved.
        assertEquals(501L, r.view.getModel().getDataEntity().getLong("id"));
        assertTrue(r.changes.isEmpty());
    }

    @Test
    void quitDateBeforeEmploymentDateIsCleared() {
        Scenario.Result r = ScenarioFiles.run("p09/EmployeeTaxCNEditPlugin", "[{ \"set\": { \"field\": \"empdate\", \"value\": \"2026-03-01\" } },"
            + "{ \"set\": { \"field\": \"quitdate\", \"value\": \"2026-02-01\" } }]");
        assertTrue(r.logged("离职日期不能早于任职受雇从业日期"));
        // The quit date is set one month before the employment date, so after the message the
        // model value ends as null.
        assertEquals(null, r.view.getModel().getValue("quitdate"));
    }
}
