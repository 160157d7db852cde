/*
 * Checks what the import start form requires before importing. A file and sheet must be given,
 * withhold type and payroll group must be filled, and a file with a repeated header is refused
 * before any import or save.
 */
package kd.swc.hsas.formplugin.web.insurdataimp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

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
        // After the missing-file error the save-and-import operation is cancelled, and a later
        // step does reach the import into hsas_insurancedata.
        assertTrue(r.logged("hsas_sidataimp: operation donothing_save_and_import cancelled"));
        assertTrue(r.logged("hsas_sidataimp: import hsas_insurancedata"));
        // Reruns the scenario with every step that sets withholdtype or payrollgroup removed, so
        // both fields stay empty and one error names both.
        Scenario.Result unset = ScenarioFiles.run("p13/InsurDataImportPlugin", sc -> sc.getJSONArray("steps")
            .removeIf(s -> s.toString().contains("\"withholdtype\"") || s.toString().contains("\"payrollgroup\"")));
        assertTrue(unset.logged("notification.error 请填写\"扣缴类型、薪资核算组\"。"));
    }

    @Test
    void repeatedHeaderStopsTheImport() throws IOException {
        // Two columns share one header to trigger the repeated-header tip.
        Files.write(Paths.get("target", "insurance_repeated_head.csv"), ("姓名,证件号码,养老保险个人缴纳,养老保险个人缴纳\n"
            + "张三,110101199001011234,190.00,190.00\n").getBytes(StandardCharsets.UTF_8));
        String json = new String(Files.readAllBytes(Paths.get("scenarios/p13/InsurDataImportPlugin.json")), StandardCharsets.UTF_8)
            .replace("scenarios/p13/insurance.csv", "target/insurance_repeated_head.csv");
        Scenario.Result r = Scenario.run(json);
        assertTrue(r.logged("notification.tip 表头“养老保险个人缴纳”重复，请修改后重新上传。"));
        // The tip stops the flow before the import, so no import line appears and nothing changes.
        assertFalse(r.logged("import hsas_insurancedata"));
        assertTrue(r.changes.isEmpty());
    }
}
