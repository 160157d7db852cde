/*
 * Runs the text value dialog scenario. An over-long value first gets the 255-character error, and
 * a valid value then returns CNY. The count check proves that only the valid attempt returned
 * data.
 */
package kd.swc.hsas.formplugin.web.bankoffer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.host.Scenario;
import kd.bos.host.ScenarioFiles;

class BankOfferDTextConPluginTest {
    @Test
    void overLongTextIsRefusedThenValidTextReturned() {
        Scenario.Result r = ScenarioFiles.run("p11/BankOfferDTextConPlugin");
        assertTrue(r.logged("notification.error 字段取值长度不能超过255。"));
        assertEquals(1, r.log.stream().filter(l -> l.contains("returnData")).count());
        assertTrue(r.logged("returnData CNY"));
    }
}
