/*
 * Edits a recurring data bill and checks the first saved change. It holds the default end date, a
 * property entry row that follows the chosen item, and a remark value that was kept. After the
 * save the page refreshes and shows the property panel. Later the panel is hidden and the property
 * entry is empty.
 */
package kd.swc.hsas.formplugin.web.bizdata.recurbizdata;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.host.Host;
import kd.bos.host.Scenario;
import kd.bos.host.ScenarioFiles;
import kd.bos.mvc.list.ListView;

class RecurBizDataBillEditTest {
    @Test
    void propertyEntryFollowsItemAndSaveRefreshes() {
        Scenario.Result r = ScenarioFiles.run("p13/RecurBizDataBillEdit");
        // The end date left empty by the user is saved as the far-future default.
        assertTrue(r.changes.get(0).contains("\"enddate\":\"2999-12-31 00:00:00\""));
        assertTrue(r.changes.get(0).contains("{\"bizitemprop\":71,\"id\":1000004,\"propminvalue\":\"1.01\"}"));
        assertTrue(r.changes.get(0).contains("\"propdatavalue\":\"旧备注\""));
        // If refresh is never logged, indexOf returns -1 and the lookup reads index 0. The visible
        // line must therefore come straight after the refresh line.
        assertEquals("hsas_recurbizdata: visible bizpropflex true", r.log.get(r.log.indexOf("hsas_recurbizdata: refresh") + 1));
        assertTrue(r.logged("visible bizpropflex false"));
        // At the end the recurbizpropentry entry holds no rows.
        assertEquals(0, r.view.getModel().getEntryEntity("recurbizpropentry").size());
    }
}
