/*
 * Checks the import setup form for a mapped template. It covers the header mapping of column 0 to
 * employee name and column 1 to percrenum, the shown parameter panel, the required withhold date,
 * the horizontal sample table and employee match configuration id 1.
 */
package kd.swc.hsas.formplugin.web.insurdataimp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.host.Host;
import kd.bos.host.Scenario;
import kd.bos.host.ScenarioFiles;
import kd.bos.mvc.list.ListView;

class InsurDataImportEditTest {
    @Test
    void mappedTemplateShowsParametersAndSampleTables() {
        Scenario.Result r = ScenarioFiles.run("p13/InsurDataImportPlugin");
        assertTrue(r.logged("headMapping {0:\"employee.name\",1:\"percrenum\"}"));
        assertTrue(r.logged("visible tplotherinfo true"));
        // pretplotherinfo must stay hidden while tplotherinfo is shown.
        assertFalse(r.logged("visible pretplotherinfo true"));
        assertTrue(r.logged("mustInput withholddate true"));
        assertTrue(r.logged("html horizonhtmlap <table"));
        assertEquals(1L, ((kd.bos.dataentity.entity.DynamicObject) r.view.getModel().getValue("empmatchconfig")).getLong("id"));
    }
}
