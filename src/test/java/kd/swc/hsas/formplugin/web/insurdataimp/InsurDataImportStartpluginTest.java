package kd.swc.hsas.formplugin.web.insurdataimp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;

import kd.bos.host.Host;
import kd.bos.host.Scenario;
import kd.bos.mvc.list.ListView;

class InsurDataImportStartpluginTest {
    static Scenario.Result run(String name) throws IOException {
        return Scenario.run(new String(Files.readAllBytes(Paths.get("scenarios/p13/" + name + ".json")), StandardCharsets.UTF_8));
    }

    @Test
    void importNeedsFileSheetAndMapping() throws IOException {
        Scenario.Result r = run("InsurDataImportPlugin");
        assertTrue(r.logged("notification.error 请上传文件并指定sheet页。"));
        assertTrue(r.logged("hsas_sidataimp: operation donothing_save_and_import cancelled"));
        assertTrue(r.logged("hsas_sidataimp: import hsas_insurancedata"));
    }
}
