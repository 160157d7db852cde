/*
 * Runs the accumulator member view from p10/AccMemberPlugin and reads the member entry columns of
 * the opened model. The members come from the stored detail of the person given by calPersonId,
 * listed in the key order of its memberinfo JSON. One changed copy reverses that order, and
 * another points at a person who has no detail.
 */
package kd.swc.hsas.formplugin.web.accumulator.accmember;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.host.Scenario;
import kd.bos.host.ScenarioFiles;
import kd.swc.hsas.formplugin.web.accumulator.P10Scenarios;

class AccMemberPluginTest {
    @Test
    void membersShowOwnValueAndPercentWeightedResult() {
        Scenario.Result r = ScenarioFiles.run("p10/AccMemberPlugin");
        assertEquals(Arrays.asList("SI11", "SI12", "BZ01"), P10Scenarios.column(r, "accmemberentry", "itemnumber"));
        // Initial values are shown with two decimals.
        assertEquals(Arrays.asList("1234.57", "300.00", "8.50"), P10Scenarios.column(r, "accmemberentry", "initvalue"));
        // the detail's own 50 % beats the member's 100 %; an item without a member definition has no result
        assertEquals(Arrays.asList("617.28", null, "1.70"), P10Scenarios.column(r, "accmemberentry", "accresultvalue"));
        // SI12 has no percent; for BZ01, 8.50 at 20 percent gives the result 1.70.
        assertEquals(Arrays.asList("50.00", null, "20.00"), P10Scenarios.column(r, "accmemberentry", "accpercent"));
        // the members are listed in the order memberinfo keeps them
        Scenario.Result reordered = ScenarioFiles.run("p10/AccMemberPlugin", sc -> sc.getJSONObject("data").getJSONArray("hsas_accdetails")
            .getJSONObject(0).put("memberinfo", "{\"BZ01\":\"加班时长\",\"SI12\":\"绩效工资\",\"SI11\":\"基本工资\"}"));
        assertEquals(Arrays.asList("BZ01", "SI12", "SI11"), P10Scenarios.column(reordered, "accmemberentry", "itemnumber"));
    }

    @Test
    void noDetailOfThePersonLeavesTheTableEmpty() {
        JSONObject sc = ScenarioFiles.load("p10/AccMemberPlugin");
        // Person 999 has no stored detail.
        sc.getJSONObject("params").put("calPersonId", 999);
        assertTrue(P10Scenarios.column(Scenario.run(sc), "accmemberentry", "itemnumber").isEmpty());
    }
}
