/*
 * Checks the pay-setting update confirm dialog. On OK it returns the manual-modify flag, the
 * employee id list and the button key, then closes. With the update permission denied it shows the
 * permission message and returns nothing.
 */
package kd.swc.hsas.formplugin.web.file.subpage.paysetting;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.host.Scenario;
import kd.bos.host.ScenarioFiles;

class PaySettingUpdateConfirmPluginTest {
    @Test
    void okReturnsEmployeesOfBankCardAndManualFlag() {
        Scenario.Result r = ScenarioFiles.run("p09/PaySettingUpdateConfirmPlugin");
        assertTrue(r.logged("returnData {\"ismanuallymodify\":true,\"employeeIdList\":[11,12],\"opkey\":\"btnok\"}"));
        assertTrue(r.logged("hsas_paysettingconfirm: close"));
    }

    @Test
    void withoutUpdateRightStaysOpen() {
        JSONObject sc = ScenarioFiles.load("p09/PaySettingUpdateConfirmPlugin");
        // Denying this permission entry on hsas_salaryfile keeps the dialog open with no
        // returnData.
        sc.put("deny", Arrays.asList("hsas_salaryfile/HRQXX0165"));
        Scenario.Result r = Scenario.run(sc);
        assertTrue(r.logged("“更新发放设置”权限"));
        assertFalse(r.logged("returnData"));
    }
}
