/*
 * Runs the field tree dialog scenario. The tree gets one node per query entity, each holding its
 * fields, and focus goes to bd_bank.name. A leaf choice returns the field together with its query
 * entity.
 */
package kd.swc.hsas.formplugin.web.bankoffer;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.host.Scenario;
import kd.bos.host.ScenarioFiles;

class BankOfferDSelectConPluginTest {
    @Test
    void leafChoiceReturnsFieldWithItsQueryEntity() {
        Scenario.Result r = ScenarioFiles.run("p11/BankOfferDSelectConPlugin");
        assertTrue(r.logged("tree.addNodes treeviewap [hsas_bankofferexport[bd_bank[bd_bank.name], billno, amount],"
            + " hsas_bankofferexport_employee[empnumber, name]]"));
        assertTrue(r.logged("tree.focus treeviewap bd_bank.name"));
        assertTrue(r.logged("returnData {\"fieldquerytable\":\"hsas_bankofferexport\",\"fieldvalue\":\"银行名称\","
            + "\"fieldselect\":\"bd_bank.name\"}"));
    }

    @Test
    void groupNodeClickedLastClosesWithoutResult() {
        // Dropping step 2 leaves a group node as the last click, so the dialog closes without
        // returning data.
        Scenario.Result r = ScenarioFiles.run("p11/BankOfferDSelectConPlugin", sc -> sc.getJSONArray("steps").remove(2));
        assertFalse(r.logged("returnData"));
        assertTrue(r.logged("hsas_bankofferdselectcon: close"));
    }
}
