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

class InsurDataImportEditTest {
    static Scenario.Result run(String name) throws IOException {
        return Scenario.run(new String(Files.readAllBytes(Paths.get("scenarios/p13/" + name + ".json")), StandardCharsets.UTF_8));
    }

    @Test
    void mappedTemplateShowsParametersAndSampleTables() throws IOException {
        Scenario.Result r = run("InsurDataImportPlugin");
        assertTrue(r.logged("headMapping {0:\"employee.name\",1:\"percrenum\"}"));
        assertTrue(r.logged("visible pretplotherinfo,tplotherinfo true"));
        assertTrue(r.logged("mustInput withholddate true"));
        assertTrue(r.logged("html horizonhtmlap <table"));
        assertEquals(1L, ((kd.bos.dataentity.entity.DynamicObject) r.view.getModel().getValue("empmatchconfig")).getLong("id"));
    }
}
