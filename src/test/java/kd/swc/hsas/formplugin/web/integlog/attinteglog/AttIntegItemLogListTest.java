/*
 * Checks the attendance integration item log list: its column set and the reason column, which
 * shows text for each row. Three scenario files cover the base list, withdrawn items and pushed
 * items, and each yields its own reason texts.
 */
package kd.swc.hsas.formplugin.web.integlog.attinteglog;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.host.Host;
import kd.bos.host.Scenario;
import kd.bos.host.ScenarioFiles;
import kd.bos.mvc.list.ListView;

class AttIntegItemLogListTest {
    @Test
    void withdrawHidesColumnsAndReasonShowsText() {
        Scenario.Result r = ScenarioFiles.run("p13/AttIntegItemLogList");
        assertTrue(r.logged("columns [bizitem.number, bizitem.name, bsed, reason]"));
        ListView list = (ListView) Host.latest("hsas_attintegitemlog");
        assertEquals("业务项目不存在或未启用", list.getRows().get(0).getString("reason"));
        // The second row has no reason and shows an empty string.
        assertEquals("", list.getRows().get(1).getString("reason"));
        // Withdrawal rows show reasons such as data already used, or a value that does not fit the
        // item's settings.
        Scenario.Result withdrawn = ScenarioFiles.run("p13/AttIntegItemLogList-reasons");
        assertTrue(withdrawn.shown("hsas_attintegitemlog[list]: row 211 {\"reason\":\"业务数据已被使用\"}"));
        assertTrue(withdrawn.shown("hsas_attintegitemlog[list]: row 212 {\"reason\":\"值不符合业务项目的设置\"}"));
        // Push rows show reasons such as no valid salary file, or an item that is missing or not
        // enabled.
        Scenario.Result pushed = ScenarioFiles.run("p13/AttIntegItemLogList-push");
        assertTrue(pushed.shown("hsas_attintegitemlog[list]: row 221 {\"reason\":\"无有效的薪资档案\"}"));
        assertTrue(pushed.shown("hsas_attintegitemlog[list]: row 222 {\"reason\":\"业务项目不存在或未启用\"}"));
    }
}
