/*
 * Runs the attendance business data bill scenario. An amount item must set the decimal field to
 * scale 2 and precision 15, the modify button must be hidden, two entry rows must exist, and the
 * picked person must fill admin org 300. Switching the item first asks for confirmation and then
 * sets scale 1 and precision 14.
 */
package kd.swc.hsas.formplugin.web.attbizdata;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.host.Host;
import kd.bos.host.Scenario;
import kd.bos.host.ScenarioFiles;
import kd.bos.mvc.list.ListView;

class AttBizDataBillEditTest {
    @Test
    void amountItemUsesCurrencyPrecisionAndPersonFillsOrg() {
        Scenario.Result r = ScenarioFiles.run("p13/AttBizDataBillEdit");
        assertTrue(r.logged("controlMetadata inputdecimalvalue {\"item\":{\"sc\":2,\"pc\":15}}"));
        assertTrue(r.logged("visible bar_modify false"));
        assertEquals(2, r.view.getModel().getEntryEntity("entryentity").size());
        assertEquals(300L, ((kd.bos.dataentity.entity.DynamicObject) r.view.getModel().getValue("adminorg")).getLong("id"));
        assertTrue(r.logged("confirm attbizitem 切换后，将清空已填写的值等相关信息。是否切换？"));
        assertTrue(r.logged("controlMetadata inputdecimalvalue {\"item\":{\"sc\":1,\"pc\":14}}"));
    }
}
