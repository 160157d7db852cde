/*
 * Runs the import scenario and checks the save summary. It expects one saved id and two failures,
 * with both data-permission skip options left at false.
 */
package kd.swc.hsas.formplugin.web.bizdata;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.host.Host;
import kd.bos.host.Scenario;
import kd.bos.host.ScenarioFiles;
import kd.bos.mvc.list.ListView;

class BizDataHrImportPluginTest {
    @Test
    void primaryPositionIsChosenAndEmptyFieldsFilled() {
        Scenario.Result r = ScenarioFiles.run("p13/BizDataHrImportPlugin");
        assertTrue(r.logged("\"saved\":[1000001],\"failed\":2,\"option\":{\"skipCheckDataPermission\":\"false\",\"skipCheckSpecialDataPermission\":\"false\"}"));
        // The first change must hold admin org, assignment and position relation next to employee,
        // item and value, which shows the primary position was resolved.
        assertTrue(r.changes.get(0).contains("\"adminorg\":300,\"assignment\":71,\"bizitem\":5,\"datavalue\":\"8\",\"employee\":51,\"empposorgrel\":61"));
    }
}
