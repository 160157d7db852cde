/*
 * Runs the named BizDataHrExportPlugin scenario and checks the export log. The business item
 * reference list holds BI05, and there are two employee rows, each made of number, name, item and
 * value.
 */
package kd.swc.hsas.formplugin.web.bizdata;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.host.Host;
import kd.bos.host.Scenario;
import kd.bos.host.ScenarioFiles;
import kd.bos.mvc.list.ListView;

class BizDataHrExportPluginTest {
    @Test
    void employeeCellsAreFilledAndSystemItemsLeftOut() {
        Scenario.Result r = ScenarioFiles.run("p13/BizDataHrExportPlugin");
        // BI05 is the only entry in the reference list, so any other items the scenario holds do
        // not reach the export.
        assertTrue(r.logged("export: refBd hsbs_bizitem [\"BI05\"]"));
        assertTrue(r.logged("export: row 1 [\"E051\",\"张三\",\"BI05\",\"8\"]"));
        assertTrue(r.logged("export: row 2 [\"E052\",\"李四\",\"BI05\",\"6\"]"));
    }
}
