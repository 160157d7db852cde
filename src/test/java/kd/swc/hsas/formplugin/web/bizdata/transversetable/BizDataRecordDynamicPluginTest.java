/*
 * Checks the transverse record page. Choosing a group adds one column per enabled item after the
 * fixed employee and group columns, and the list shows row 701. The item picker is filtered by ids
 * 5, 6 and 7, or, when there is nothing to offer, by a condition that is always false.
 */
package kd.swc.hsas.formplugin.web.bizdata.transversetable;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.host.Host;
import kd.bos.host.Scenario;
import kd.bos.host.ScenarioFiles;
import kd.bos.mvc.list.ListView;

class BizDataRecordDynamicPluginTest {
    @Test
    void groupBringsEnabledItemsAndListShowsTheirValues() {
        Scenario.Result r = ScenarioFiles.run("p13/BizDataRecordDynamicPlugin");
        // Item columns bi05 and bi06 sit between the fixed columns and usagecount.
        assertTrue(r.logged("columns [employee.empnumber(fixed), employee.name(fixed), payrollgroup.name(fixed), bi05, bi06, usagecount]"));
        assertTrue(r.logged("hsas_bizdatarecord[list]: rows [701]"));
        assertTrue(r.logged("showForm bos_list {\"filters\":\"[id in [5, 6, 7]]\""));
        // Because 1 != 1 is never true, this picker opens with no rows.
        assertTrue(r.logged("showForm bos_list {\"filters\":\"[1 != 1]\""));
    }
}
