/*
 * Covers salary file list pages, export, confirm dialogs, org trees, the new-file edit form, and
 * the file list's tax-file and pay-setting actions. It uses stored p09 scenarios, some of which
 * tests reshape before running. The export test follows the download action from the log into the
 * temp file cache and opens the result as an XSSF workbook, so it checks the file's actual
 * contents. Permission tests add a deny entry and then check that the refusal message appears and
 * the follow-on page or change does not.
 */
package kd.swc.hsas.formplugin.web.file.subpage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Scenario;
import kd.bos.host.ScenarioFiles;

class SalaryFileSubpagesTest {
    @Test
    void historyListShowsFiles() {
        assertTrue(ScenarioFiles.run("p09/SalaryFileHisList").logged("hsas_salaryfilehis[list]: rows [1,2]"));
    }

    @Test
    void exportOfSelectionRunsToDownloadAndClose() throws Exception {
        Scenario.Result r = ScenarioFiles.run("p09/SalaryFileExportListPlugin");
        // Exporting a selection passes the target page id with isexportall false, and the
        // exporting page then shows a total of 1.
        assertTrue(r.logged("\"targetpageid\":\"page1\",\"isexportall\":false"));
        assertTrue(r.logged("text total 1"));
        // Takes the first log line holding a download action and keeps the text after "download "
        // as the temp-cache key. The get call throws if no download was logged.
        String url = r.log.stream().filter(l -> l.contains(": action download ")).findFirst().get().replaceAll(".*download ", "");
        try (XSSFWorkbook wb = new XSSFWorkbook(CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(url))) {
            // The last row index 1 means sheet rows 0 and 1 exist, and the first cell of row 1
            // holds file number F001.
            assertEquals(1, wb.getSheetAt(0).getLastRowNum());
            assertEquals("F001", wb.getSheetAt(0).getRow(1).getCell(0).getStringCellValue());
        }
        assertTrue(r.logged("hsas_salaryfileexporting: close"));
    }

    @Test
    void exportWithoutSelectionAsksToExportAll() {
        JSONObject sc = ScenarioFiles.load("p09/SalaryFileExportListPlugin");
        JSONArray steps = sc.getJSONArray("steps");
        // Dropping the first step leaves nothing selected. Inserting a Yes answer as the new
        // second step then accepts the export-all question for both files.
        steps.remove(0);
        steps.add(1, JSONObject.parseObject("{ \"confirm\": \"Yes\" }"));
        Scenario.Result r = Scenario.run(sc);
        assertTrue(r.logged("当前操作将导出2张单据，是否导出？"));
        assertTrue(r.logged("\"isexportall\":true"));
        assertTrue(r.logged("text total 2"));
    }

    @Test
    void exportingPageCountsAllFilesWithTaxFiles() {
        Scenario.Result r = ScenarioFiles.run("p09/SalaryFileExportingPlugin");
        assertTrue(r.logged("text listname 正在导出薪资档案，完成后将自动下载"));
        assertTrue(r.logged("text complete 2"));
        // The progress bar reaches 99 and is then stopped.
        assertTrue(r.logged("progress progressbarap 99"));
        assertTrue(r.logged("progressbar.stop progressbarap"));
    }

    @Test
    void numberLinkOpensReadOnlyDetailUnlessNoViewRight() {
        Scenario.Result r = ScenarioFiles.run("p09/SalayFileExtendListPlugin");
        // The number link opens the detail in a new main tab with isOnlyView true.
        assertTrue(r.logged("showForm hsas_salaryfiledetail {\"showType\":\"MainNewTabPage\",\"params\":{\"salaryfileId\":\"1\",\"employeeId\":\"11\",\"isOnlyView\":\"true\"}}"));
        JSONObject sc = ScenarioFiles.load("p09/SalayFileExtendListPlugin");
        // Denying this one hsas_salaryfile permission entry replaces the detail page with an error
        // on the list.
        sc.put("deny", Arrays.asList("hsas_salaryfile/47150e89000000ac"));
        assertTrue(Scenario.run(sc).logged("hsas_salaryfileextendlist[list]: error 无“档案查看”的操作权限，请联系管理员。"));
    }

    @Test
    void choosingSalaryItemTakesPayrollGroupCurrency() {
        Scenario.Result r = ScenarioFiles.run("p09/SalaryPaySettingEntryControlEdit");
        DynamicObject row0 = r.view.getModel().getEntryRowEntity("entryentity", 0);
        DynamicObject row1 = r.view.getModel().getEntryRowEntity("entryentity", 1);
        // Each row takes its payroll group's currency: 7 for row 0 and 8 for row 1.
        assertEquals(7L, row0.getLong("currency.id"));
        assertEquals(8L, row1.getLong("currency.id"));
    }

    @Test
    void confirmPageReturnsChosenAction() {
        assertTrue(ScenarioFiles.run("p09/SalaryFileConfirmPageEdit").logged("returnData {\"action\":\"ok\",\"isUpdatePayEndDate\":\"false\"}"));
        JSONObject sc = ScenarioFiles.load("p09/SalaryFileConfirmPageEdit");
        // Switching the first click to btncancel makes the returned action cancel.
        sc.getJSONArray("steps").getJSONObject(0).put("click", "btncancel");
        assertTrue(Scenario.run(sc).logged("returnData {\"action\":\"cancel\""));
    }

    @Test
    void orgTreesFollowPermissionAndParentReport() {
        // The plain tree lists only the permitted org, and the F7 tree applies a filter on
        // adminorg.
        assertTrue(ScenarioFiles.run("p09/SalaryFileTreeListPlugin").logged("tree adminorg [\"研发部\"]"));
        assertTrue(ScenarioFiles.run("p09/SalaryFileTreeListF7Plugin").logged("treeF7 filters adminorg"));
    }

    @Test
    void newFileTakesPositionAndSavesItsTaxFileLink() {
        Scenario.Result r = ScenarioFiles.run("p09/SalaryFileEdit");
        // The saved file takes position relation 61, admin org 300 and start date 2025-03-01 from
        // the position. A tax file in unit 91 and region 1000001 is inserted along with a link
        // record.
        assertTrue(r.changes.stream().anyMatch(c -> c.startsWith("inserted hsas_salaryfile") && c.contains("\"empposorgrel\":61")
            && c.contains("\"adminorg\":300") && c.contains("\"bsed\":\"2025-03-01")));
        assertTrue(r.changes.stream().anyMatch(c -> c.startsWith("inserted itc_taxfile") && c.contains("\"taxunit\":91")
            && c.contains("\"taxregion\":1000001")));
        assertTrue(r.changes.stream().anyMatch(c -> c.startsWith("inserted hsas_salarytaxfilerel")));
        assertTrue(r.logged("hsas_salaryfile_ly: close"));
    }

    @Test
    void newFileRefusedWhenEmployeeHasTaxFileInUnit() {
        JSONObject sc = ScenarioFiles.load("p09/SalaryFileEdit");
        // An existing status-C tax file 31 for employee 11 in unit 91 makes the save stop with the
        // message and cancel, writing nothing.
        sc.getJSONObject("data").put("itc_taxfile", com.alibaba.fastjson.JSON.parseArray(
            "[{ \"id\": 31, \"employee\": 11, \"taxunit\": 91, \"status\": \"C\" }]"));
        Scenario.Result r = Scenario.run(sc);
        assertTrue(r.logged("该计薪人员在纳税单位“深圳纳税单位”下已有个税档案。"));
        assertTrue(r.logged("operation save cancelled"));
        assertTrue(r.changes.isEmpty());
    }

    @Test
    void fileListAddsTaxFileForOneFileAndUpdatesPaySettingsByRule() {
        Scenario.Result r = ScenarioFiles.run("p09/SalaryFileList");
        // Adding a tax file for one file opens the modal with salaryFileId 1, while the batch
        // attempt that follows is refused with an error.
        assertTrue(r.logged("showForm hsas_salaryfileaddtax_ly {\"pkId\":1,\"showType\":\"Modal\",\"params\":{\"salaryFileId\":1}}"));
        assertTrue(r.logged("notification.error 不支持批量创建个税档案，请选择一条记录。"));
        // The pay-setting update runs through the progress page and inserts a setting with payrule
        // 81 for file 1.
        assertTrue(r.logged("showForm hsas_paysettingupdateprog"));
        assertTrue(r.changes.stream().anyMatch(c -> c.startsWith("inserted hsas_paysetting") && c.contains("\"payrule\":81")
            && c.contains("\"salaryfile\":1")));
    }

    @Test
    void fileListRefusesTaxFileWithoutRight() {
        JSONObject sc = ScenarioFiles.load("p09/SalaryFileList");
        sc.put("deny", Arrays.asList("itc_taxfile/47156aff000000ac"));
        // With add permission on itc_taxfile denied and only the first two steps kept, the run
        // stops at the refusal and the modal never opens.
        sc.put("steps", sc.getJSONArray("steps").subList(0, 2));
        Scenario.Result r = Scenario.run(sc);
        assertTrue(r.logged("您没有“个税档案”的“新增”权限。"));
        assertFalse(r.logged("showForm hsas_salaryfileaddtax_ly"));
    }
}
