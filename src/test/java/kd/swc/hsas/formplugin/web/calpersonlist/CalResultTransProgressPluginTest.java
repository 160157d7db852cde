/*
 * Tests the progress page for a calculation-result transfer. While a transfer task is unfinished
 * the bar starts at 10 and holds at 90. Once the task's transtatus changes to "2" and the timer
 * fires, the page returns transFinished and closes. It also sets the parent page's isopentransprog
 * cache value to "0".
 */
package kd.swc.hsas.formplugin.web.calpersonlist;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Scenario;
import kd.bos.host.ScenarioFiles;
import kd.bos.host.Store;

class CalResultTransProgressPluginTest {
    @Test
    void barCreepsToNinetyWhileATransferRunsAndFinishesWhenNoneIsLeft() {
        Scenario.Result r = ScenarioFiles.run("p07/CalResultTransProgressPlugin");
        assertTrue(r.logged("progress progressbarap 10"));
        // Exactly two logged updates set the bar to 90, one for each tick while task 81 is still
        // running.
        assertEquals(2, r.log.stream().filter(l -> l.endsWith("progress progressbarap 90")).count());

        // Changing task 81 in the store and ticking once more is enough for the page to see that
        // no transfer is left.
        DynamicObject running = Store.find("hsas_caltabletranstask", 81L);
        running.set("transtatus", "2");
        r.view.tick();
        assertTrue(P07Scenarios.logged("hsas_calresulttransprog: returnData transFinished"));
        assertTrue(r.view.isClosed());
        assertEquals("0", r.view.getParentView().getPageCache().get("isopentransprog"));
    }
}
