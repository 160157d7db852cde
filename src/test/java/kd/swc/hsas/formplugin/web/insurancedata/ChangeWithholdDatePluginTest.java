/*
 * Checks that a user without the change-withhold-date right on insurance data gets an error
 * notification and that the dialog hands no data back.
 */
package kd.swc.hsas.formplugin.web.insurancedata;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.host.Host;
import kd.bos.host.Scenario;
import kd.bos.host.ScenarioFiles;
import kd.bos.mvc.list.ListView;

class ChangeWithholdDatePluginTest {
    @Test
    void withoutRightNothingGoesBack() {
        Scenario.Result r = ScenarioFiles.run("p13/ChangeWithholdDatePlugin");
        assertTrue(r.logged("notification.error 无“社保数据”的“修改扣缴年月”权限，请联系管理员。"));
        // Any returnData line would mean a value went back to the caller despite the refusal.
        assertTrue(r.log.stream().noneMatch(l -> l.contains("returnData")));
    }
}
