/*
 * Checks that the on-hold person card fills company, admin org, position, photo and name from the
 * employee's current records. It also checks that employee 72 gets the default photo and keeps
 * optional labels hidden.
 */
package kd.swc.hsas.formplugin.web.onhold;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.host.Scenario;
import kd.bos.host.ScenarioFiles;

class OnHoldPersonPreviewPluginTest {
    @Test
    void fillsCardFromCurrentPosition() {
        Scenario.Result r = ScenarioFiles.run("p16/OnHoldPersonPreviewPlugin");
        assertTrue(r.logged("text company 总公司"));
        // The company from an earlier record must not appear.
        assertFalse(r.logged("旧公司"));
        assertTrue(r.logged("text adminorg 财务部") && r.logged("visible vectorap2,adminorg true"));
        assertTrue(r.logged("text positionlabelap 会计"));
        assertTrue(r.logged("image headsculpture /photo/71.png"));
        assertTrue(r.logged("text name 张三"));
    }

    @Test
    void employeeWithoutRecordsKeepsOptionalLabelsHidden() {
        JSONObject sc = ScenarioFiles.load("p16/OnHoldPersonPreviewPlugin");
        // Switching employeeid to 72 gives an employee for whom the card falls back to the default
        // photo and still shows the employee number.
        sc.getJSONObject("params").put("employeeid", 72L);
        Scenario.Result r = Scenario.run(sc);
        assertTrue(r.logged("image headsculpture /images/pc/emotion/default_person_82_82.png"));
        assertTrue(r.logged("text empnumber E002"));
        assertFalse(r.logged("visible laborreltype true"));
    }
}
