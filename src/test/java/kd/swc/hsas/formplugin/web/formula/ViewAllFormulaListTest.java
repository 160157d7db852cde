/*
 * Opens the list of all formulas for a rule and checks that only the given formulas show, in the
 * given order, with the rule name in the title, current item names and a read-only child view; a
 * variant checks a renamed row.
 */
package kd.swc.hsas.formplugin.web.formula;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.host.Scenario;
import kd.bos.host.ScenarioFiles;
import kd.bos.mvc.list.ListView;

class ViewAllFormulaListTest {
    @Test
    void showsOnlyTheGivenFormulasInTheirOrderWithCurrentNamesAndOpensThemReadOnly() {
        Scenario.Result r = ScenarioFiles.run("p12/ViewAllFormulaList");
        // The order 3000000003 then 3000000001 follows the order of the given ids, not id order.
        assertTrue(r.logged("rows [3000000003,3000000001]"));
        assertTrue(r.logged("title 公式列表 - 月度核算规则"));
        // Row 1 is 3000000001, shown under the item's current name.
        assertEquals("结果 = SL[基本薪资]", ((ListView) r.view).getRows().get(1).getString("originalexp"));
        // The opened formula gets comefromcalruleorgroup in its params.
        assertTrue(r.logged("showForm hsas_formulaviewall {\"pkId\":3000000003,\"showType\":\"MainNewTabPage\",\"params\":{\"comefromcalruleorgroup\":true}}"));
        // The child view opens in VIEW status, so it cannot be edited.
        assertEquals(OperationStatus.VIEW, ((ListView) r.view).getChildren().get(0).getFormShowParameter().getStatus());
        assertTrue(ScenarioFiles.run("p12/ViewAllFormulaList-renamed").shown(
            "hsas_formulaviewall[list]: row 3000000021 {\"number\":\"QF21\",\"name\":\"季度奖公式\",\"originalexp\":\"结果 = SL[季度奖金]\"}"));
    }
}
