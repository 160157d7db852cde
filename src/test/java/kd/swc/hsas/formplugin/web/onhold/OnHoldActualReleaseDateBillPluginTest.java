/*
 * Checks the actual release date dialog. Its minimum date comes from the earliest start date
 * parameter, and it requires a date before it returns ok with the chosen date and closes.
 */
package kd.swc.hsas.formplugin.web.onhold;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.exception.KDBizException;
import kd.bos.host.Scenario;
import kd.bos.host.ScenarioFiles;

class OnHoldActualReleaseDateBillPluginTest {
    @Test
    void requiresDateThenReturnsIt() {
        Scenario.Result r = ScenarioFiles.run("p16/OnHoldActualReleaseDateBillPlugin");
        assertTrue(r.logged("minDate actualreleasedate \"2024-03-01 00:00:00\""));
        assertTrue(r.logged("notification.error 请选择实际解薪日期。"));
        assertTrue(r.logged("returnData {\"operate\":\"ok\",\"actualReleaseDate\":\"2024-04-10\"}"));
        assertTrue(r.logged("hsas_onholdactualreleasedate: close"));
    }

    @Test
    void unreadableEarliestDateStopsTheDialog() {
        JSONObject sc = ScenarioFiles.load("p16/OnHoldActualReleaseDateBillPlugin");
        // A slash-separated earlistStartDate cannot be read, so running the scenario throws
        // KDBizException instead of opening the dialog.
        sc.getJSONObject("params").put("earlistStartDate", "2024/03/01");
        assertThrows(KDBizException.class, () -> Scenario.run(sc));
    }
}
