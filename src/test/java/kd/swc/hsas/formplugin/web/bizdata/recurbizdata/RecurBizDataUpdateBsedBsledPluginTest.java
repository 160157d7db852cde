/*
 * Checks that the date dialog validates before it returns. If both dates are empty, or the start
 * date is after the end date, the dialog raises an error. A valid pair returns with operateType
 * updatebsedbsled.
 */
package kd.swc.hsas.formplugin.web.bizdata.recurbizdata;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.host.Host;
import kd.bos.host.Scenario;
import kd.bos.host.ScenarioFiles;
import kd.bos.mvc.list.ListView;

class RecurBizDataUpdateBsedBsledPluginTest {
    @Test
    void dialogChecksDatesBeforeReturningThem() {
        Scenario.Result r = ScenarioFiles.run("p13/RecurBizDataUpdateBsedBsledPlugin");
        // The first attempt leaves both dates empty.
        assertTrue(r.logged("notification.error “生效日期”和“失效日期”不能都为空。"));
        // The second attempt has a start date later than the end date.
        assertTrue(r.logged("notification.error “生效日期”需小于等于“失效日期”。"));
        assertTrue(r.logged("\"operateType\":\"updatebsedbsled\""));
        // Over the whole run exactly two changes are written.
        assertEquals(2, r.changes.size());
    }
}
