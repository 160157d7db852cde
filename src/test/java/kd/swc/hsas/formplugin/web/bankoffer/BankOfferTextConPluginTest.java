/*
 * Runs the header text dialog with the scenario's text and with subheadcontent set to 255 and then
 * 256 x characters. The limit is inclusive: 255 characters are returned, while 256 get the length
 * error and the dialog stays open.
 */
package kd.swc.hsas.formplugin.web.bankoffer;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.host.Scenario;
import kd.bos.host.ScenarioFiles;

class BankOfferTextConPluginTest {
    @Test
    void headerTextGoesBackUnlessOver255Characters() {
        assertTrue(ScenarioFiles.run("p11/BankOfferTextConPlugin").logged("returnData 工资报盘 ${当前日期}"));
        Scenario.Result limit = ScenarioFiles.run("p11/BankOfferTextConPlugin",
            sc -> sc.getJSONObject("params").put("subheadcontent", "x".repeat(255)));
        // A short prefix is enough here because logged matches part of a line.
        assertTrue(limit.logged("returnData xxx"));
        Scenario.Result over = ScenarioFiles.run("p11/BankOfferTextConPlugin",
            sc -> sc.getJSONObject("params").put("subheadcontent", "x".repeat(256)));
        assertTrue(over.logged("notification.error 表头内容长度不能超过255。"));
        assertFalse(over.logged("close"));
    }
}
