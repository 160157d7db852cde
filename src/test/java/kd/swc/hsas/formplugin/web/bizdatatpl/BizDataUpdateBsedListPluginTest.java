package kd.swc.hsas.formplugin.web.bizdatatpl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.host.Host;
import kd.bos.host.Scenario;
import kd.bos.host.ScenarioFiles;
import kd.bos.mvc.list.ListView;

class BizDataUpdateBsedListPluginTest {
    @Test
    void givenDataDropsItemColumnAndTimeDefault() {
        Scenario.Result r = ScenarioFiles.run("p13/BizDataUpdateBsedListPlugin");
        assertTrue(r.logged("columns [dataid, oldbsed, newbsed, modifytime]"));
        assertTrue(r.logged("filter modifytime default null"));
    }
}
