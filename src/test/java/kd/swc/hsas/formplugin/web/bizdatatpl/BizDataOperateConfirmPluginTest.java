/*
 * Checks the operation confirm page. Opened on its own, it cancels with an illegal-access message.
 * Opened from the non-recurring list's reject, it captions the reason field, tips when the reason
 * is empty and shows flexpanelap2.
 */
package kd.swc.hsas.formplugin.web.bizdatatpl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.host.Host;
import kd.bos.host.Scenario;
import kd.bos.host.ScenarioFiles;
import kd.bos.mvc.list.ListView;

class BizDataOperateConfirmPluginTest {
    @Test
    void pageOpensOnlyFromTheProduct() {
        assertTrue(ScenarioFiles.run("p13/BizDataOperateConfirmPlugin").logged("open.cancelled 非法访问，请从业务页面打开。"));
        // The page is reached through the list scenario because it must be opened from a business
        // page.
        Scenario.Result r = ScenarioFiles.run("p13/NonRecurBizDataListPlugin");
        assertTrue(r.logged("hsas_bizdataopconfirm: caption opreason 驳回说明"));
        // The tip is raised when the reject reason is left blank.
        assertTrue(r.logged("hsas_bizdataopconfirm: notification.tip 请填写驳回说明。"));
        assertTrue(r.logged("hsas_bizdataopconfirm: visible flexpanelap2 true"));
    }
}
