/*
 * Checks that the release failure dialog shows the summary and the failure reasons. Opening the
 * result dialog passes the failed employee numbers and the operation name, and the full result is
 * cached in the page cache under operationresult.
 */
package kd.swc.hsas.formplugin.web.onhold;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.host.Scenario;
import kd.bos.host.ScenarioFiles;

class OnHoldReleaseFailPluginTest {
    @Test
    void showsReasonAndHandsFailuresToResultDialog() {
        Scenario.Result r = ScenarioFiles.run("p16/OnHoldReleaseFailPlugin");
        assertTrue(r.logged("text releaseinfo 共选择3条记录，1条成功，2条失败。"));
        assertTrue(r.logged("html fcontent <div>张三（E001）"));
        assertTrue(r.logged("showForm ide_showoperationresult {\"showType\":\"Modal\",\"params\":{\"pkNumbers\":[\"E001\",\"E002\"],\"operateName\":\"解薪\"}}"));
        String cached = r.view.getPageCache().get("operationresult");
        assertTrue(cached.contains("李四（E002）：核算任务（T002）已废弃，无法进行解薪操作。"));
        assertTrue(cached.contains("\"title\":\"解薪\""));
    }
}
