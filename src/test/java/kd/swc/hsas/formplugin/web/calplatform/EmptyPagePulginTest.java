/*
 * Tests that the empty page shows its cardname message only when a message parameter is given.
 * Opened bare, it logs nothing for cardname.
 */
package kd.swc.hsas.formplugin.web.calplatform;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.host.Scenario;
import kd.bos.host.ScenarioFiles;

class EmptyPagePulginTest {
    @Test
    void showsMessageOnlyWhenGiven() {
        Scenario.Result r = ScenarioFiles.run("p16/EmptyPagePulgin");
        assertTrue(r.logged("text cardname 暂无薪资核算任务，请创建薪资核算任务再进行查看。"));
        assertTrue(r.logged("visible cardname true"));
        assertFalse(Scenario.run("{ \"form\": \"hsas_emptypage\" }").logged("cardname"));
    }
}
