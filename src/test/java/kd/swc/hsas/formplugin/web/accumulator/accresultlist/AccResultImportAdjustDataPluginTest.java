/*
 * Runs the recorded adjustment-import scenario and checks the stored accumulator result, its
 * adjustment rows and the mutex table afterwards. The first test runs the scenario unchanged. The
 * second loads the same scenario as JSON and adds a mutex row for the person before running it. It
 * then expects the import to be refused and the stored value left as it was.
 */
package kd.swc.hsas.formplugin.web.accumulator.accresultlist;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Scenario;
import kd.bos.host.ScenarioFiles;
import kd.bos.host.Store;
import kd.swc.hsas.formplugin.web.accumulator.P10Scenarios;

class AccResultImportAdjustDataPluginTest {
    @Test
    void rowsOfOneResultAddUpAndBadRowsAreReported() {
        Scenario.Result r = ScenarioFiles.run("p10/AccResultImportAdjustDataPlugin");
        // Of four rows, two fail. Row 7 has an adjustment value with more decimal places than the
        // result's precision, and row 8 has no adjustment reason.
        assertTrue(r.logged("importResult {\"total\":4,\"failed\":2,\"errors\":{7:[\"“调整值”导入数据的数据精度超过累加结果的数据精度，请检查后重新导入数据。\"],"
            + "8:[\"必填字段“调整原因”未填写，请重新检查再导入数据。\"]}}"));
        DynamicObject result = Store.find("hsas_accresult", 7L);
        // compareTo ignores scale, so 1080.5 matches however many decimal places the stored value
        // carries.
        assertEquals(0, result.getBigDecimal("resultvalue").compareTo(new BigDecimal("1080.5")));
        assertEquals(Arrays.asList("补录", "冲减"), P10Scenarios.column(result, "adjustentry", "adjustdescript"));
        // No mutex row is left once the import has finished.
        assertTrue(Store.rows("hsas_salarycalmutex").isEmpty());
    }

    @Test
    void personBeingAdjustedElsewhereIsSkippedAndKeepsTheOtherMutex() {
        JSONObject sc = ScenarioFiles.load("p10/AccResultImportAdjustDataPlugin");
        // Seeds a mutex of type "3" for global person 71; the expected message says this person's
        // results are already being adjusted.
        sc.getJSONObject("data").put("hsas_salarycalmutex", JSONObject.parseArray("[{\"globalperson\":71,\"mutextype\":\"3\"}]"));
        Scenario.Result r = Scenario.run(sc);
        assertTrue(r.logged("该人员的累加结果正在被调整，请稍后再试。"));
        assertEquals(0, Store.find("hsas_accresult", 7L).getBigDecimal("resultvalue").compareTo(new BigDecimal("1000")));
        // Only the seeded row remains, so the refused import leaves a mutex it did not add in
        // place.
        assertEquals(1, Store.rows("hsas_salarycalmutex").size());
    }
}
