package kd.swc.hsas.formplugin.web.bizdata.transversetable;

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

class BizDataRecordDynamicPluginTest {
    static Scenario.Result run(String name) throws IOException {
        return Scenario.run(new String(Files.readAllBytes(Paths.get("scenarios/p13/" + name + ".json")), StandardCharsets.UTF_8));
    }

    @Test
    void groupBringsEnabledItemsAndListShowsTheirValues() throws IOException {
        Scenario.Result r = run("BizDataRecordDynamicPlugin");
        assertTrue(r.logged("columns [employee.empnumber(fixed), employee.name(fixed), payrollgroup.name(fixed), bi05, bi06, usagecount]"));
        assertTrue(r.logged("hsas_bizdatarecord[list]: rows [701]"));
        assertTrue(r.logged("showForm bos_list {\"filters\":\"[id in [5, 6, 7]]\""));
        assertTrue(r.logged("showForm bos_list {\"filters\":\"[1 != 1]\""));
    }
}
