/*
 * Opens the report admin org picker bill from its stored scenario and checks that its plugin is
 * attached and that the org record's name is loaded into the model.
 */
package kd.swc.hsas.formplugin.web.report;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.host.Scenario;
import kd.bos.host.ScenarioFiles;
import kd.bos.mvc.form.FormView;

class SalaryRptAdminOrgF7BillPluginTest {
    @Test
    void opensTheOrgAsTheBaseBillPluginDoes() {
        Scenario.Result r = Scenario.run(ScenarioFiles.load("p15/SalaryRptAdminOrgF7BillPlugin"));
        assertTrue(((FormView) r.view).getPlugins().get(0) instanceof SalaryRptAdminOrgF7BillPlugin);
        assertEquals("总部", r.view.getModel().getValue("name"));
    }
}
