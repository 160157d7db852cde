/*
 * Tests the failure detail of tax data generation. The record page groups failures by reason with
 * counts and opens the failures of one type. The record list opens failures only for records that
 * failed, and the failure list export confirms the row count.
 */
package kd.swc.hsas.formplugin.web.cntax.taxrecorddetail;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.host.Scenario;
import kd.bos.host.ScenarioFiles;

class TaxRecordDetailTest {
    @Test
    void recordGroupsFailuresByTypeAndOpensOneType() {
        Scenario.Result r = ScenarioFiles.run("p08/TaxRecordDetailFormPlugin");
        // toMap throws on a repeated reason, so each reason must sit in exactly one entry row.
        Map<String, Integer> counts = r.view.getModel().getEntryEntity("entryentity").stream()
            .collect(Collectors.toMap(e -> e.getString("failreason"), e -> e.getInt("entryfailcount")));
        assertEquals(Map.of("无有效个税档案", 2, "证件信息缺失", 1), counts);
        assertTrue(r.logged("title 个税申报数据生成失败详情"));
        // Opening one type filters the failure list by record 141 and failtype 2.
        assertTrue(r.logged("\"filters\":\"[taxrcddetailid = 141, failtype = 2]\""));
        assertTrue(r.logged("hsas_taxrecordfail[list]: rows [152]"));
    }

    @Test
    void listOpensFailuresOnlyForRecordsThatFailed() {
        Scenario.Result r = ScenarioFiles.run("p08/TaxRecordDetailListPlugin");
        assertEquals(1, r.log.stream().filter(l -> l.contains("showForm bos_list")).count());
        assertTrue(r.logged("hsas_taxrecordfail[list]: rows [151,152,153]"));
    }

    @Test
    void failureExportNamesTheGeneratedData() {
        Scenario.Result r = ScenarioFiles.run("p08/TaxRecordFailListPlugin");
        // With nothing selected, all 3 rows are counted in the confirm.
        assertTrue(r.logged("confirm 确认导出3条“个税申报数据生成失败详情”数据吗？"));
        // with rows selected, only those are exported
        assertTrue(ScenarioFiles.run("p08/TaxRecordFailListPlugin", "[ { \"select\": [151, 153] }, { \"operation\": \"export\" } ]")
            .logged("confirm 确认导出2条“个税申报数据生成失败详情”数据吗？"));
        assertFalse(r.logged("生成失败记录"));
    }
}
