/*
 * Tests the page that views and deletes result-cover data. Delete needs a selection and a
 * confirmation. Only rows whose person has a suitable calculation status are removed, and
 * calculated persons are written back with status "1". Export also asks first. Modify with nothing
 * ticked opens the cover page on all rows.
 */
package kd.swc.hsas.formplugin.web.calpersonlist;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.host.Scenario;
import kd.bos.host.ScenarioFiles;

class ResultCoverDataViewListPluginTest {

    @Test
    void chosenCoverDataIsDeletedAfterConfirm() {
        Scenario.Result r = ScenarioFiles.run("p06/ResultCoverDataViewListPlugin");
        assertTrue(r.logged("text caltasktypevalue 常规"));
        // Delete with nothing selected stops with a tip before any confirmation.
        assertTrue(r.logged("notification.tip 请选择要执行的数据。"));
        assertTrue(r.logged("confirm confirm_delete_callback 共选中1条数据，删除后数据无法恢复，请问是否继续删除？"));
        assertTrue(r.logged("\"total\":1}]"));
        // Row 802 is deleted after confirmation, and the change log also records oldvalue 120 with
        // operator 1.
        assertTrue(P06Scenarios.changed(r, "deleted hsas_calresultcoverdata {\"id\":802}"));
        assertTrue(P06Scenarios.changed(r, "\"oldvalue\":\"120\",\"operator\":1"));
    }

    @Test
    void modifyOpensTheCoverPageOnAllRowsAndExportAsksFirst() {
        // Opens the view, answers Yes to the export question, then clicks modify with nothing
        // ticked.
        Scenario.Result r = ScenarioFiles.run("p06/ResultCoverDataViewListPlugin", "[ { \"operation\": \"viewcoverdata\" },"
            + " { \"view\": \"hsas_resultcoverdataview\", \"itemClick\": \"export\" },"
            + " { \"view\": \"hsas_resultcoverdataview\", \"confirm\": \"Yes\" },"
            + " { \"view\": \"hsas_resultcoverdataview\", \"itemClick\": \"modify\" } ]");
        // The export question counts the two cover rows on the page.
        assertTrue(r.logged("当前操作将导出2张覆盖数据，是否导出？"));
        assertTrue(r.logged("download tempfile/download.do?configKey=1&name=coverdata_T001.xlsx"));
        assertTrue(r.logged("notification.tip 未勾选数据时默认操作全部数据。"));
        assertTrue(r.logged("hsas_resultcoverdataview: showForm hsas_calresultcoverlist"));
    }

    @Test
    void coverDataOfAPersonInApprovalStaysAndCalculatedPersonsAreRolledBack() {
        JSONObject sc = ScenarioFiles.load("p06/ResultCoverDataViewListPlugin");
        // Adds cover row 803 for person 5000000003. Per the message below, one of the three rows
        // is blocked by its calculation status.
        sc.getJSONObject("data").getJSONArray("hsas_calresultcoverdata").add(JSON.parseObject("{ \"id\": 803, \"caltask\": 11,"
            + " \"calperson\": 5000000003, \"salaryitem\": 701, \"covertype\": \"2\", \"prorationitem\": 0, \"itemvalue\": \"1\" }"));
        // Selects grid rows 0, 1 and 2 in the summary list, then deletes and confirms.
        sc.put("steps", JSON.parseArray("[ { \"operation\": \"viewcoverdata\" },"
            + " { \"view\": \"hsas_sumcoverdatalist\", \"gridSelect\": { \"control\": \"entryentity\", \"rows\": [0, 1, 2] } },"
            + " { \"view\": \"hsas_resultcoverdataview\", \"itemClick\": \"delete\" },"
            + " { \"view\": \"hsas_resultcoverdataview\", \"confirm\": \"Yes\" } ]"));
        Scenario.Result r = Scenario.run(sc);
        // Three rows were chosen and one failed the status check, so the question asks about the
        // remaining rows.
        assertTrue(r.logged("共选中3条数据，其中1条数据因核算状态不符，不能进行删除操作，请问是否继续删除剩余数据？"));
        assertTrue(P06Scenarios.changed(r, "deleted hsas_calresultcoverdata {\"id\":801}"));
        assertTrue(P06Scenarios.changed(r, "deleted hsas_calresultcoverdata {\"id\":802}"));
        assertFalse(P06Scenarios.changed(r, "{\"id\":803}"));
        // The person with empnumber E001 is written back with calstatus "1".
        assertTrue(P06Scenarios.changed(r, "\"calstatus\":\"1\",\"caltask\":11,\"empnumber\":\"E001\""));
    }
}
