/*
 * Runs the adjust-data dialog scenario for result 8. An empty new value is met with a tip first,
 * then a value is saved. The second test seeds a calculation mutex for person 71 and expects the
 * dialog to stop with nothing changed.
 */
package kd.swc.hsas.formplugin.web.accumulator.accresultlist;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Scenario;
import kd.bos.host.ScenarioFiles;
import kd.bos.host.Store;
import kd.swc.hsas.formplugin.web.accumulator.P10Scenarios;

class AdjustDataPluginTest {
    @Test
    void newValueIsRequiredThenSavedWithTheDifferenceAsAdjustment() {
        Scenario.Result r = ScenarioFiles.run("p10/AdjustDataPlugin");
        // The first confirm without a new value is refused by the dialog itself.
        assertTrue(r.logged("hsas_adjustdata: notification.tip 调整后累加结果值不能为空。"));
        assertTrue(r.logged("hsas_accresult: notification.success 调整成功。"));
        DynamicObject result = Store.find("hsas_accresult", 8L);
        // A new value of 1250.50 with an adjustment of 250.50 means the stored value was 1000.00.
        // The entry records the difference, not the new total.
        assertEquals(0, result.getBigDecimal("resultvalue").compareTo(new BigDecimal("1250.50")));
        assertEquals(0, result.getDynamicObjectCollection("adjustentry").get(0).getBigDecimal("adjustamount")
            .compareTo(new BigDecimal("250.50")));
        assertTrue(Store.rows("hsas_salarycalmutex").isEmpty());
    }

    @Test
    void personBeingCalculatedCannotBeAdjusted() {
        JSONObject sc = ScenarioFiles.load("p10/AdjustDataPlugin");
        // Mutex type "1" pairs with the message that the person is in salary calculation.
        sc.getJSONObject("data").put("hsas_salarycalmutex", JSONObject.parseArray("[{\"globalperson\":71,\"mutextype\":\"1\"}]"));
        Scenario.Result r = Scenario.run(sc);
        assertTrue(r.logged("hsas_adjustdata: notification.tip 该人员正在进行薪资核算，请稍后再试。"));
        assertFalse(r.logged("调整成功"));
        // No store changes at all, so the refusal comes before anything is written.
        assertTrue(r.changes.isEmpty());
    }
}
