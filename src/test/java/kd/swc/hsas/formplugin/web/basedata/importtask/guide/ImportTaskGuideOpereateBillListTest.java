/*
 * Drives the import-task guide list through scenarios that replay list operations against seeded
 * data, then checks log lines and persisted rows. The status helper reads a temporary-data row's
 * datastatus from Store, so assertions see what the operations wrote rather than what the view
 * shows. Some variants edit the scenario JSON before running: they trim seeded rows, replace
 * steps, add a running verify record, close the task or deny a permission. The last test merges in
 * the upload dialog's scenario so the import dialog can run inside the list's flow.
 */
package kd.swc.hsas.formplugin.web.basedata.importtask.guide;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.host.Scenario;
import kd.bos.host.ScenarioFiles;
import kd.bos.host.Store;

class ImportTaskGuideOpereateBillListTest {
    /**
     * Reads the status persisted under that id, which reflects writes made during the run.
     */
    private static String status(long id) {
        return Store.find("hsas_temporarydata", id).getString("datastatus");
    }

    @Test
    void preprocessCheckAuditAndReverseWriteRunThroughTheirBoards() {
        // The default steps cover several cases: preprocessing with no row in preprocessed status,
        // check, audit, a write-in refused because not every row is audited, and reverse write-in.
        Scenario.Result r = ScenarioFiles.run("p04/ImportTaskGuideOpereateBillList");
        assertTrue(r.logged("notification.error 所有数据的数据状态都不是已预处理状态，无法进行执行校验。"));
        assertTrue(r.logged("本次数据预处理已完成"));
        assertTrue(r.logged("mservice: hscs.IImportTaskService.hisDataCheck"));
        assertTrue(r.logged("notification.success 审核成功。"));
        assertTrue(r.logged("notification.error 导入记录的数据状态均为“已审核”才可进行写入。"));
        assertTrue(r.logged("notification.tip 仅能审核数据状态为校验成功的数据。"));
        assertTrue(r.logged("本次数据反写入已完成"));
        // The rows end in different states. Row 1 reaches 3. Row 2 stays at 2 and gains the
        // default employee group. Row 5 moves to 4.
        assertEquals("3", status(1));
        assertEquals("2", status(2));
        assertEquals("默认员工组", Store.find("hsas_temporarydata", 2L).getString("empgroup"));
        assertEquals("4", status(5));
        // The run leaves three verify records. The one with operationtype 1 counts 2 successes and
        // 1 failure, asserted together as "2/1".
        assertEquals(3, Store.rows("hsas_verifyrecord").size());
        kd.bos.dataentity.entity.DynamicObject check = Store.rows("hsas_verifyrecord").stream()
            .filter(v -> "1".equals(v.getString("operationtype"))).findFirst().get();
        assertEquals("2/1", check.getInt("successcount") + "/" + check.getInt("failcount"));
        // The task itself is back at status 1 once the run ends.
        assertEquals("1", Store.find("hsas_importtask", 31L).getString("taskstatus"));
    }

    @Test
    void writeInWritesAuditedRowsAndRunningRecordsBlockOtherActions() {
        Scenario.Result r = ScenarioFiles.run("p04/ImportTaskGuideOpereateBillList", sc -> {
            // Removing index 0 three times drops the first three seeded rows. Running only
            // write-in then opens the progress form and moves row 4 to status 5.
            sc.getJSONObject("data").getJSONArray("hsas_temporarydata").fluentRemove(0).fluentRemove(0).fluentRemove(0);
            sc.put("steps", com.alibaba.fastjson.JSON.parseArray("[ { \"operation\": \"donothing_writein\" } ]"));
        });
        assertTrue(r.logged("showForm hsas_datacheckprogress"));
        assertEquals("5", status(4));
        // A verify record for task 31 with status 1 and operationtype 0 marks preprocessing as
        // running. While it exists, preprocessing is refused with a tip and deleting the selected
        // row is cancelled, so row 1 stays at 0.
        r = ScenarioFiles.run("p04/ImportTaskGuideOpereateBillList", sc -> {
            sc.getJSONObject("data").put("hsas_verifyrecord", com.alibaba.fastjson.JSON.parseArray(
                "[ { \"id\": 70, \"importtask\": 31, \"status\": \"1\", \"operationtype\": \"0\" } ]"));
            sc.put("steps", com.alibaba.fastjson.JSON.parseArray("[ { \"operation\": \"donothing_datapredeal\" },"
                + " { \"select\": [1] }, { \"operation\": \"delete\" } ]"));
        });
        assertTrue(r.logged("notification.tip 当前任务后台执行预处理中，请稍后再试。"));
        assertTrue(r.logged("operation delete cancelled"));
        assertEquals("0", status(1));
    }

    @Test
    void closedTaskOrMissingRightStopsTheAction() {
        // Task status 7 counts as closed, so both import and report viewing stop with the
        // closed-task error and no form opens.
        Scenario.Result r = ScenarioFiles.run("p04/ImportTaskGuideOpereateBillList", sc -> {
            sc.getJSONObject("data").getJSONArray("hsas_importtask").getJSONObject(0).put("taskstatus", "7");
            sc.put("steps", com.alibaba.fastjson.JSON.parseArray("[ { \"operation\": \"donothing_import\" },"
                + " { \"operation\": \"donothing_viewverifyreport\" } ]"));
        });
        assertTrue(r.logged("notification.error 任务已关闭，无法操作。"));
        assertFalse(r.logged("showForm"));
        r = ScenarioFiles.run("p04/ImportTaskGuideOpereateBillList", sc -> {
            // Denying this one permission item on hsas_importtask makes preprocessing fail with
            // the missing-right error before any row changes.
            sc.put("deny", com.alibaba.fastjson.JSON.parseArray("[\"hsas_importtask/2PAWI4KR1R18\"]"));
            sc.put("steps", com.alibaba.fastjson.JSON.parseArray("[ { \"operation\": \"donothing_datapredeal\" } ]"));
        });
        assertTrue(r.logged("notification.error 无“历史数据迁移任务”的“数据预处理”权限，请联系管理员。"));
        assertEquals("0", status(1));
    }

    @Test
    void importChainsBoardAndErrorReportAndReportListIsFiltered() {
        // Loads the upload dialog's scenario so that its seeded data and file contents can be
        // merged into this list run.
        com.alibaba.fastjson.JSONObject upload = ScenarioFiles.load("p04/TaskGuideImportViewPlugin");
        Scenario.Result r = ScenarioFiles.run("p04/ImportTaskGuideOpereateBillList", sc -> {
            sc.getJSONObject("data").putAll(upload.getJSONObject("data"));
            sc.put("files", upload.getJSONObject("files"));
            // The steps chain across views: open the import dialog, upload u1, confirm, advance
            // the progress board one tick, then view the report.
            sc.put("steps", com.alibaba.fastjson.JSON.parseArray("[ { \"operation\": \"donothing_import\" },"
                + " { \"view\": \"hsas_taskguideimport\", \"upload\": { \"control\": \"btnupload\", \"files\": [ { \"url\": \"u1\" } ] } },"
                + " { \"view\": \"hsas_taskguideimport\", \"click\": \"btnok\" }, { \"view\": \"hsas_datacheckprogress\", \"tick\": 1 },"
                + " { \"operation\": \"donothing_viewverifyreport\" } ]"));
        });
        // The dialog receives the task name, template id, task id, write task type and org as
        // modal parameters.
        assertTrue(r.logged("showForm hsas_taskguideimport {\"showType\":\"Modal\",\"params\":{\"importTaskName\":\"2025年迁移\",\"migrationtplId\":41,"
            + "\"importTaskId\":31,\"writetasktype\":\"1\",\"orgId\":100}}"));
        assertTrue(r.logged("\"progressType\":\"22\""));
        assertTrue(r.logged("本次导入已完成"));
        assertTrue(r.logged("showForm hsas_taskguideimportret"));
        assertTrue(r.logged("\"successCout\":\"2\""));
        // The report list is filtered to task 31 and to operation types 0 and 1.
        assertTrue(r.logged("\"billFormId\":\"hsas_verifyrecord\",\"filters\":\"[importtask.id = 31, operationtype in [0, 1]]\""));
    }
}
