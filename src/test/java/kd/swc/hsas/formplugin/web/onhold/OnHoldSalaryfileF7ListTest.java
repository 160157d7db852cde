package kd.swc.hsas.formplugin.web.onhold;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.host.Scenario;
import kd.bos.host.ScenarioFiles;

class OnHoldSalaryfileF7ListTest {
    @Test
    void limitsFilesToPermittedOrgAdminOrgAndGroup() {
        // A normal user sees only salary file 31.
        assertTrue(ScenarioFiles.run("p16/OnHoldSalaryfileF7List").logged("hsas_salaryfile[list]: rows [31]"));
        JSONObject sc = ScenarioFiles.load("p16/OnHoldSalaryfileF7List");
        // A super user on org 100 sees files 31, 32 and 33, so the narrowing applies only to the
        // normal user.
        sc.put("user", JSONObject.parseObject("{ \"id\": 1, \"org\": 100, \"super\": true }"));
        assertTrue(Scenario.run(sc).logged("hsas_salaryfile[list]: rows [31,32,33]"));
    }
}
