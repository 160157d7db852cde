/*
 * Checks the on-hold bill list through the p16 OnHoldBillList scenario: amount formatting, the
 * release, abandon and stop-pay buttons, permission checks, attachments and hyperlinks. The
 * private helper swaps in new steps and extra data, so each test runs only its own actions against
 * the same base data. Store then reads the stored bills to check what each action wrote.
 */
package kd.swc.hsas.formplugin.web.onhold;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.host.Scenario;
import kd.bos.host.ScenarioFiles;
import kd.bos.host.Store;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;

class OnHoldBillListTest {
    /**
     * Loads the base scenario and replaces its steps with the given JSON array. When extraData is
     * not null, its top-level keys are merged into the data object, replacing entries of the same
     * name, before the run.
     */
    private static Scenario.Result run(String steps, String extraData) {
        JSONObject sc = ScenarioFiles.load("p16/OnHoldBillList");
        sc.put("steps", JSONArray.parseArray(steps));
        if (extraData != null) {
            sc.getJSONObject("data").putAll(JSONObject.parseObject(extraData));
        }
        return Scenario.run(sc);
    }

    @Test
    void formatsAmountsAndReleasesOnlyBillsThatPassTheChecks() {
        Scenario.Result r = ScenarioFiles.run("p16/OnHoldBillList");
        // Amounts are formatted with their own currency sign and precision: row 1 calamount as
        // ¥1234.568 and row 2 releasecalamount as $80.50.
        assertTrue(r.logged("cell calamount 1 ¥1234.568"));
        assertTrue(r.logged("cell releasecalamount 2 $80.50"));
        // Release first opens the date dialog modally, passing the earliest start date.
        assertTrue(r.logged("showForm hsas_onholdactualreleasedate {\"showType\":\"Modal\",\"params\":{\"earlistStartDate\":\"2024-02-01\"}}"));
        // Two bills are selected. One is released and the other is refused because its salary file
        // was already released.
        assertTrue(r.logged("text releaseinfo 共选择2条记录，1条成功，1条失败。"));
        assertTrue(r.logged("李四（E002）：薪资档案（F002）已解薪，无法进行解薪操作。"));
        assertTrue(r.logged("operation donothing_release success=true"));
        // Bill 1 ends with status 0 and the chosen date, and only the bill that passed writes a
        // change.
        assertEquals("0", Store.find("hsas_onholdbill", 1L).getString("status"));
        assertEquals("2024-04-10", SWCDateTimeUtils.format(Store.find("hsas_onholdbill", 1L).getDate("actualreleasedate"), "yyyy-MM-dd"));
        assertEquals(1, r.changes.size());
    }

    @Test
    void releaseDateMustFollowStartDate() {
        // Picks 2024-03-01 for bill 1, which is rejected as not after the on-hold start date. With
        // no bill passing, the release operation is not run.
        Scenario.Result r = run("[ { \"select\": [ 1 ] }, { \"itemClick\": \"tblrelease\" },"
            + " { \"view\": \"hsas_onholdactualreleasedate\", \"set\": { \"field\": \"actualreleasedate\", \"value\": \"2024-03-01\" } },"
            + " { \"view\": \"hsas_onholdactualreleasedate\", \"operation\": \"donothing_ok\" } ]", null);
        assertTrue(r.logged("张三（E001）：核算任务（T001）的实际解薪日期不在停缓发开始日期之后"));
        assertTrue(r.logged("共选择1条记录，0条成功，1条失败。"));
        assertFalse(r.logged("operation donothing_release success"));
    }

    @Test
    void abandonConfirmsThenRefusesReleasedBills() {
        // With nothing selected, the abandon button asks for data to be chosen.
        Scenario.Result none = run("[ { \"itemClick\": \"tblabandon\" } ]", null);
        assertTrue(none.logged("notification.error 请选择要执行的数据。"));
        // After the confirmation, bill 2 is refused as already released and bill 1 moves to status
        // 6, giving one change.
        Scenario.Result r = run("[ { \"select\": [ 1, 2 ] }, { \"itemClick\": \"tblabandon\" }, { \"confirm\": \"Yes\" } ]", null);
        assertTrue(r.logged("confirm donothing_abandon 若停缓发数据已经提交财务，请撤回后再废弃。确认继续？"));
        assertTrue(r.logged("李四（E002）：薪资档案（F002）已解薪，无法进行废弃操作。"));
        assertTrue(r.logged("operation donothing_abandon success=true"));
        assertEquals("6", Store.find("hsas_onholdbill", 1L).getString("status"));
        assertEquals(1, r.changes.size());
    }

    @Test
    void stopPayRunsAfterConfirmation() {
        Scenario.Result r = run("[ { \"select\": [ 1 ] }, { \"itemClick\": \"tblstoppay\" }, { \"confirm\": \"Yes\" } ]", null);
        assertTrue(r.logged("confirm donothing_stoppay"));
        assertTrue(r.logged("notification.success 终止发放成功"));
    }

    @Test
    void buttonsCheckFunctionAndDataRulePermissions() {
        JSONObject sc = ScenarioFiles.load("p16/OnHoldBillList");
        sc.put("steps", JSONArray.parseArray("[ { \"select\": [ 1 ] }, { \"itemClick\": \"tblrelease\" } ]"));
        // deny withholds one permission key from the user, so the release click is cancelled with
        // a permission error.
        sc.put("deny", JSONArray.parseArray("[ \"hsas_onholdlistnew/0ZCQINOEA/CJ\" ]"));
        Scenario.Result denied = Scenario.run(sc);
        assertTrue(denied.logged("notification.error 无“停缓发管理列表”的“解薪”权限，请联系管理员。"));
        assertTrue(denied.logged("itemClick tblrelease cancelled"));
        // A data rule on the query entity that allows only status 2 makes the release fail the
        // data-rule check.
        Scenario.Result ruled = run("[ { \"select\": [ 1, 2 ] }, { \"itemClick\": \"tblrelease\" } ]",
            "{ \"perm_datarule\": [ { \"entity\": \"hsas_onholdbillquery\", \"property\": \"status\", \"cp\": \"=\", \"value\": \"2\" } ] }");
        assertTrue(ruled.logged("notification.error 您没有“停缓发管理”“解薪”的数据规则权限，请联系管理员。"));
    }

    @Test
    void attachmentsAreUploadedAndDownloadedForOneBill() {
        // Uploads one file for bill 1 and downloads it. With two bills selected the download is
        // refused, because it works on a single bill.
        Scenario.Result r = run("[ { \"select\": [ 1 ] }, { \"upload\": [ { \"name\": \"证明.pdf\", \"url\": \"tempfile/a1\", \"size\": 10 } ] },"
            + " { \"itemClick\": \"tbldownload\" }, { \"select\": [ 1, 2 ] }, { \"itemClick\": \"tbldownload\" } ]", null);
        assertTrue(r.logged("notification.success 上传成功"));
        assertTrue(r.changes.get(0).contains("\"name\":\"证明.pdf\""));
        // The download URL is built from the temp file path, the app id and the query entity.
        assertTrue(r.logged("download /attachment/download.do?path=tempfile/a1&appId=hsas&entity=hsas_onholdbillquery"));
        assertTrue(r.logged("notification.error 请选择一条数据进行下载。"));
    }

    @Test
    void hyperlinksOpenDetailOrReportDeletedBill() {
        // Extra data adds task 11, so the task hyperlink opens the calculation person list titled
        // with the task name. The employee number opens the on-hold detail and the salary file
        // number opens the salary file detail.
        Scenario.Result r = run("[ { \"hyperlink\": { \"field\": \"employee_empnumber\", \"row\": 0 } },"
            + " { \"hyperlink\": { \"field\": \"salaryfile_number\", \"row\": 1 } }, { \"hyperlink\": { \"field\": \"caltask_number\", \"row\": 0 } } ]",
            "{ \"hsas_calpayrolltask\": [ { \"id\": 11, \"number\": \"T001\", \"name\": \"三月工资核算任务\", \"calrulev\": 38 } ] }");
        assertTrue(r.logged("hsas_calperson[list]: title 核算名单 - 三月工资核算任务"));
        assertTrue(r.logged("showForm hsas_onholddetail {\"showType\":\"MainNewTabPage\",\"params\":{\"employeeid\":71,\"onHoldId\":1,\"status\":\"1\"}}"));
        assertTrue(r.logged("showForm hsas_salaryfiledetail {\"showType\":\"MainNewTabPage\",\"params\":{\"salaryfileId\":\"32\",\"employeeId\":\"72\",\"isOnlyView\":\"false\"}}"));
    }
}
