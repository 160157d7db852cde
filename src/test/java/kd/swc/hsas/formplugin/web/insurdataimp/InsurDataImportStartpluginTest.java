package kd.swc.hsas.formplugin.web.insurdataimp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.host.Host;
import kd.bos.host.Scenario;
import kd.bos.host.ScenarioFiles;
import kd.bos.mvc.list.ListView;

class InsurDataImportStartpluginTest {
    @Test
    void importNeedsFileSheetAndMapping() {
        Scenario.Result r = ScenarioFiles.run("p13/InsurDataImportPlugin");
        assertTrue(r.logged("notification.error 请上传文件并指定sheet页。"));
        assertTrue(r.logged("hsas_sidataimp: operation donothing_save_and_import cancelled"));
        assertTrue(r.logged("hsas_sidataimp: import hsas_insurancedata"));
        Scenario.Result unset = ScenarioFiles.run("p13/InsurDataImportPlugin", sc -> sc.getJSONArray("steps")
            .removeIf(s -> s.toString().contains("\"withholdtype\"") || s.toString().contains("\"payrollgroup\"")));
        assertTrue(unset.logged("notification.error 请填写\"扣缴类型、薪资核算组\"。"));
    }
}
