/*
 * Tests the personal tax submission pages: the list, its generation progress page, the failure
 * record link and the export dialog. Generation needs a confirm and at least one payroll person,
 * and runs as a background task started from the progress page. Once the cached status reports
 * that it has finished, the page offers the record detail instead of starting another task. The
 * export dialog requires a template before it opens the export progress with the selected ids.
 */
package kd.swc.hsas.formplugin.web.cntax.taxpersonrecord;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.host.Scenario;
import kd.bos.host.ScenarioFiles;
import kd.bos.mvc.list.ListView;

class TaxPersonRecordTest {
    @Test
    void listFiltersByTabAndGeneratesAfterConfirm() {
        Scenario.Result r = ScenarioFiles.run("p08/TaxPersonRecordListPlugin");
        // The tab filter leaves only record 102 in the list.
        assertTrue(r.logged("hsas_taxpersonrecordquery[list]: rows [102]"));
        assertTrue(r.logged("visible marksended false"));
        // Counting the prompt instead of using logged() pins it to exactly two occurrences.
        assertEquals(2, r.log.stream().filter(l -> l.contains("confirm donothing_gentaxdata 正在生成薪资核算任务编码为TASK01")).count());
        assertTrue(r.logged("showForm hsas_addtaxdeclareprogres"));
        // Generation inserts two records, and the success count shows 2.
        assertEquals(2, r.changes.stream().filter(c -> c.startsWith("inserted hsas_taxpersonrecord")).count());
        assertTrue(r.logged("clientProperty successcount.text 2"));
        // the list is a view over the records: the generated ones replaced 102, and none is unchanged
        assertTrue(r.logged("notification.tip 暂无个税人员报送数据可以导出。"));
    }

    @Test
    void listFillsTemplateColumnsFromTheQueryEntity() {
        JSONObject s = ScenarioFiles.load("p08/TaxPersonRecordListPlugin");
        s.remove("steps");
        Scenario.Result r = Scenario.run(s);
        // employee_gender is filled for each row, and its values are checked in list order.
        assertTrue(r.logged("columns [employee.empnumber, employee.name, changetype, sendstatus, employee_gender, caltask.name]"));
        List<String> genders = ((ListView) r.view).getRows().stream().map(d -> d.getString("employee_gender")).collect(Collectors.toList());
        assertEquals(List.of("男", "女"), genders);
    }

    @Test
    void taskWithoutPersonsCannotGenerate() {
        JSONObject s = ScenarioFiles.load("p08/TaxPersonRecordListPlugin");
        // Removing all hsas_calperson data makes generation fail with the no-persons error before
        // any progress form opens.
        s.getJSONObject("data").remove("hsas_calperson");
        s.put("steps", JSON.parseArray("[ { \"operation\": \"donothing_gentaxdata\" } ]"));
        Scenario.Result r = Scenario.run(s);
        assertTrue(r.logged("notification.error 当前核算任务下无可用的核算名单，无法生成个税人员报送数据。"));
        assertFalse(r.logged("showForm hsas_addtaxdeclareprogres"));
    }

    @Test
    void progressShowsRunningGenerationAndHandsItToABall() {
        Scenario.Result r = ScenarioFiles.run("p08/GenTaxPersonRecordProgressPlugin");
        assertTrue(r.logged("progress addprogressbarap 50"));
        assertTrue(r.logged("title 生成个税申报数据"));
        // The task id has a variable suffix, so only its prefix and the created task's title are
        // matched.
        assertTrue(r.log.stream().anyMatch(l -> l.startsWith("task swc_hsas_gentaxwithholddcl_") && l.endsWith(": create 个税扣缴申报-2024年1月工资")));
    }

    @Test
    void finishedGenerationWithFailuresOffersTheRecord() {
        JSONObject s = ScenarioFiles.load("p08/GenTaxPersonRecordProgressPlugin");
        // The cached entry reports 2 of 2 done, with 1 success, 1 fail and detail record 141.
        // After one tick, the page shows the record link instead of creating a task.
        s.getJSONObject("appCache").getJSONObject("hsas").put("cache_gentaxpersonrecord_key_52_u1",
            JSON.parseObject("{ \"status\": 2, \"total\": 2, \"finish\": 2, \"success\": 1, \"fail\": 1, \"recordDetailId\": 141,"
                + " \"startDate\": \"2024-01-31 10:00:00\" }"));
        s.put("steps", JSON.parseArray("[ { \"tick\": 1 }, { \"click\": \"view_genrecord\" } ]"));
        Scenario.Result r = Scenario.run(s);
        assertTrue(r.logged("visible view_genrecord true"));
        assertTrue(r.logged("showForm hsas_taxrecorddetail {\"pkId\":141,\"showType\":\"MainNewTabPage\"}"));
        assertFalse(r.log.stream().anyMatch(l -> l.startsWith("task swc_hsas") && l.contains(": create ")));
    }

    @Test
    void exportDialogNeedsATemplateThenStartsTheExport() {
        Scenario.Result r = ScenarioFiles.run("p08/TaxPersonRecordExportPlugin");
        assertTrue(r.logged("notification.tip 请选择个税人员报送数据的导出方案。"));
        // Without a template only the tip shows; with template 33, the progress page opens with
        // markComplete true, ids 101 and 102, and the page type.
        assertTrue(r.logged("showForm hsas_taxexportprogress {\"showType\":\"Modal\",\"params\":{\"templateId\":33,\"markComplete\":true,\"idList\":[101,102],\"pageType\":\"hsas_taxpersonrecord\""));
        assertEquals(3, r.changes.size());
        // The first of the three changes sets sendstatus to "1" on an exported record.
        assertTrue(r.changes.get(0).contains("\"sendstatus\":\"1\""));
    }
}
