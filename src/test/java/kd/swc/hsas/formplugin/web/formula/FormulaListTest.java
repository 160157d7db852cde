/*
 * Checks the formula list: expressions shown with their items' current names, the row operation
 * column, opening the examples page and submitting. On the version-history list it checks the
 * reduced columns, a hidden toolbar item, and salary item filters bound to the creating org held
 * in the page cache.
 */
package kd.swc.hsas.formplugin.web.formula;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.host.Scenario;
import kd.bos.host.ScenarioFiles;
import kd.bos.mvc.list.ListView;

class FormulaListTest {
    @Test
    void listShowsCurrentNamesOfSavedFormulasAndOpensTheExamples() {
        Scenario.Result r = ScenarioFiles.run("p12/FormulaList");
        ListView list = (ListView) r.view;
        // The row shows the item under its current name rather than the saved text's name.
        assertEquals("结果 = SL[基本薪资]", list.getRows().get(0).getString("originalexp"));
        assertEquals("结果 = SL[基本工资] * 2", list.getRows().get(1).getString("originalexp"));
        assertTrue(r.logged("visible confirmchange false"));
        // On the normal list the row operation column offers both modify and confirmchange.
        assertTrue(r.logged("columns [number, name, originalexp, listoperatecol[modify, confirmchange]]"));
        assertTrue(r.logged("showForm hsas_formulaexamplepage {\"showType\":\"MainNewTabPage\""));
        assertTrue(r.logged("operation submit success=true ids=[1]"));
    }

    @Test
    void versionListDropsConfirmChangeAndSalaryItemPickersFollowTheCreateOrg() {
        Scenario.Result r = ScenarioFiles.run("p12/FormulaList", sc -> {
            // Params become hisPage=versionlist and the steps are emptied, so the version list
            // opens with no actions run.
            sc.put("params", com.alibaba.fastjson.JSON.parseObject("{ \"hisPage\": \"versionlist\" }"));
            sc.put("steps", new com.alibaba.fastjson.JSONArray());
        });
        assertTrue(r.logged("columns [number, name, originalexp, listoperatecol[modify]]"));
        assertTrue(r.logged("visible baritemap1 false"));
        ListView list = (ListView) r.view;
        // The filters read the org from the page cache key createOrg, so it has to be there before
        // they are built.
        list.getPageCache().put("createOrg", "100");
        list.filterF7("salaryitem.name");
        list.filterColumn("salaryitem.id");
        // Both the F7 filter and the column filter limit salary items to org 100 taken from the
        // cache.
        assertTrue(kd.bos.host.Host.log().contains("hsas_formula[list]: filterF7 salaryitem.name [createorg.id = 100]"));
        assertTrue(kd.bos.host.Host.log().contains("hsas_formula[list]: filterColumn salaryitem.id [createorg.id = 100]"));
    }
}
