/*
 * Tests the result check scheme list from the p12 scenario. Permissions limit the rows to 4 and 1,
 * newest first, and the payroll group and scene pickers are narrowed to org 100. With permData and
 * permOrgs removed and no steps, all four rows show in the order 3, 4, 2, 1.
 */
package kd.swc.hsas.formplugin.web.checkscheme;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.host.Scenario;
import kd.bos.host.ScenarioFiles;

class ResultCheckSchemeListTest {
    @Test
    void listKeepsPermittedGroupsAndScenesNewestFirstAndNarrowsOrgPickers() {
        Scenario.Result r = ScenarioFiles.run("p12/ResultCheckSchemeList");
        assertTrue(r.logged("hsas_resultcheckscheme[list]: rows [4,1]"));
        assertTrue(r.logged("filterF7 payrollgroup.name [org.id in [100]]"));
        assertTrue(r.logged("filterColumn payrollscene.name [org.id in [100]]"));
        assertTrue(r.logged("filterColumn number []"));
    }

    @Test
    void unlimitedPermissionsShowEveryRow() {
        Scenario.Result r = ScenarioFiles.run("p12/ResultCheckSchemeList", sc -> {
            sc.remove("permData");
            sc.remove("permOrgs");
            sc.put("steps", new com.alibaba.fastjson.JSONArray());
        });
        assertTrue(r.logged("rows [3,4,2,1]"));
    }
}
