/*
 * Runs the history search scenario and checks the page flow. The list template must open in a
 * container for hsas_attbsdatadetail_his, and a later search must refresh it. Bad criteria must
 * produce both the span-over-one-year message and the error naming the two required fields.
 */
package kd.swc.hsas.formplugin.web.attbizdata.his;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.host.Host;
import kd.bos.host.Scenario;
import kd.bos.host.ScenarioFiles;
import kd.bos.mvc.list.ListView;

class AttBizDataHisPluginTest {
    @Test
    void searchOpensThenRefreshesHistoryAndChecksCriteria() {
        Scenario.Result r = ScenarioFiles.run("p13/AttBizDataHisPlugin");
        assertTrue(r.logged("showForm hsas_listtpl {\"billFormId\":\"hsas_attbsdatadetail_his\",\"showType\":\"InContainer\"}"));
        assertTrue(r.logged("hsas_attbsdatadetail_his[list]: operation refresh success=true"));
        assertTrue(r.logged("跨度应小于或等于1年。"));
        assertTrue(r.logged("notification.error 维护查询条件：“人员”，“所属年月”。"));
    }
}
