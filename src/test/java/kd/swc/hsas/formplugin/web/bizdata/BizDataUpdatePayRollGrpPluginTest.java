/*
 * Checks the payroll group update dialog. The group picker opens filtered by the ids from the data
 * rule, and the chosen group 82 goes back with operate ok and its number.
 */
package kd.swc.hsas.formplugin.web.bizdata;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.host.Host;
import kd.bos.host.Scenario;
import kd.bos.host.ScenarioFiles;
import kd.bos.mvc.list.ListView;

class BizDataUpdatePayRollGrpPluginTest {
    @Test
    void groupPickerFollowsDataRuleAndChoiceGoesBack() {
        Scenario.Result r = ScenarioFiles.run("p13/BizDataUpdatePayRollGrpPlugin");
        // The id list in the filter is empty, so under this scenario's data rule the picker lists
        // no group.
        assertTrue(r.logged("hsas_updatepayrollgroup: showForm bos_list {\"billFormId\":\"hsas_payrollgrp\",\"filters\":\"[id in []]\""));
        // updateMsg is empty here, and the caller receives the id as a string.
        assertTrue(r.logged("returnData {\"operate\":\"ok\",\"payRollGroupId\":\"82\",\"updateMsg\":\"\",\"payRollGroupNumber\":\"G82\"}"));
    }
}
