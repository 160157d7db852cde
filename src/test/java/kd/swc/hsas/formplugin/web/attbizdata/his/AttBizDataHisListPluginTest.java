/*
 * Runs the history search scenario and then reads the latest list view opened for
 * hsas_attbsdatadetail_his. The list must hold one row, id 401. Its filters must restrict org
 * relation ids to 61 and 62 and bill status to C or F.
 */
package kd.swc.hsas.formplugin.web.attbizdata.his;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.host.Host;
import kd.bos.host.Scenario;
import kd.bos.host.ScenarioFiles;
import kd.bos.mvc.list.ListView;

class AttBizDataHisListPluginTest {
    @Test
    void listDropsPanelFiltersAndKeepsToParentsCriteria() {
        ScenarioFiles.run("p13/AttBizDataHisPlugin");
        ListView list = (ListView) Host.latest("hsas_attbsdatadetail_his");
        assertEquals(1, list.getRows().size());
        assertEquals(401L, list.getRows().get(0).getLong("id"));
        assertTrue(list.getFilters().toString().contains("empposorgrel.id in [61, 62]"));
        assertTrue(list.getFilters().toString().contains("billstatus in [C, F]"));
    }
}
