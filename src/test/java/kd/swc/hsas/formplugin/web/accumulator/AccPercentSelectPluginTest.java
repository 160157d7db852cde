/*
 * Runs the accumulate percent selection dialog from p10/AccPercentSelectPlugin, either as stored
 * or with changed params and steps, and checks the logged visibility, notification and returned
 * data. The stored run first confirms with no parameter, which is refused, and then returns a
 * picked one.
 */
package kd.swc.hsas.formplugin.web.accumulator;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.host.Scenario;
import kd.bos.host.ScenarioFiles;

class AccPercentSelectPluginTest {
    @Test
    void parameterIsRequiredThenReturnedWithItsName() {
        Scenario.Result r = ScenarioFiles.run("p10/AccPercentSelectPlugin");
        assertTrue(r.logged("notification.error 请填写累加百分比参数。"));
        // With type 3 the returned data carries the picked fixed parameter, its row index and its
        // display name.
        assertTrue(r.logged("returnData {\"accPercentType\":\"3\",\"fixParam\":\"2\",\"rowIndex\":\"2\",\"fixParamName\":\"当前薪资期间计薪天数\""));
        assertTrue(r.logged("hsas_accpercentselect: close"));
    }

    @Test
    void fixedValueTypeShowsTheValueFieldAndReturnsItPlain() {
        JSONObject sc = ScenarioFiles.load("p10/AccPercentSelectPlugin");
        // Type 1 takes a typed value: the steps set percentfixval to 12.50 and confirm.
        sc.getJSONObject("params").put("accPercentType", "1");
        sc.put("steps", JSONObject.parseArray("[{\"set\":{\"field\":\"percentfixval\",\"value\":12.50}},{\"click\":\"btnok\"}]"));
        Scenario.Result r = Scenario.run(sc);
        assertTrue(r.logged("visible fixparam false"));
        // The value returns as text with two decimals and without any parameter name.
        assertTrue(r.logged("\"percentFixVal\":\"12.50\""));
        assertFalse(r.logged("fixParamName"));
    }
}
