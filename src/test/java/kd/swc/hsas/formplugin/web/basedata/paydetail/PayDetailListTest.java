/*
 * Tests pay-detail list actions for agency bills and bank offers. The agency tests go through the
 * confirm dialog, the create operation, the result summary and opening the bill, and check that
 * mixed cash systems are refused. The bank offer tests export eligible details to a temporary file
 * and mark them offered. They also cover the case where nothing is eligible, confirm invalidation,
 * and keep the template and log lists closed without view rights. The last test calls the static
 * pay-state filter builder directly.
 */
package kd.swc.hsas.formplugin.web.basedata.paydetail;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.cache.CacheFactory;
import kd.bos.host.Scenario;
import kd.bos.host.ScenarioFiles;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;
import kd.sdk.swc.hsas.common.events.paydetail.BankOfferFilterEventArgs;

class PayDetailListTest {
    @Test
    void agencyCreateConfirmsThenReportsAndOpensLinkedBill() {
        Scenario.Result r = ScenarioFiles.run("p03/SWCPayDetailAgencyList");
        // The confirm dialog receives the cash integration id of the selected details' subjects.
        assertTrue(r.logged("showForm hsas_agencyopconfrim {\"showType\":\"Modal\",\"params\":{\"cashInterGrationId\":5}}"));
        assertTrue(r.logged("operation donothing_createagency success=false ids=[2] errors=[发放明细（PD01）已生成代发单，无法重复生成。]"));
        // One of the two selected details already has a bill. The summary therefore reads two
        // selected, one eligible, one bill created, one failed.
        assertTrue(r.logged("共选择2条发放明细，1条符合条件，成功生成1张代发单。1条失败。"));
        assertTrue(r.logged("\"operateName\":\"生成代发单\""));
        assertTrue(r.logged("showForm hsas_agencypaybill {\"pkId\":71,\"showType\":\"MainNewTabPage\"}"));
        // This run clicks yes on both dialogs. The bill then linked to detail 2 lists detail 2 in
        // its entry, and viewing filters the bill list by that bill's id.
        Scenario.Result view = ScenarioFiles.run("p03/SWCPayDetailAgencyList", "[ { \"select\": [1, 2] }, { \"operation\": \"donothing_createagency\" },"
            + " { \"view\": \"hsas_agencyopconfrim\", \"click\": \"btnyes\" }, { \"view\": \"hsas_agbcreateresult\", \"click\": \"btnyes\" } ]");
        long bill = Store.find("hsas_paydetail", 2L).getLong("agencypaybill.id");
        assertEquals(2L, Store.find("hsas_agencypaybill", bill).getLong("entry.e_paydetail.id"));
        assertTrue(view.logged("\"billFormId\":\"hsas_agencypaybill\",\"filters\":\"[id in [" + bill + "]]\""));
    }

    @Test
    void agencyRefusesMixedCashSystemsAndViewsBillsOfSelection() {
        // In the inline data, subjects 31 and 32 use cash systems 5 and 7, and only detail 1
        // already points to bill 71.
        String data = "\"data\": { \"hsas_agencypaybill\": [ { \"id\": 71, \"payrollgrpmul\": [5] } ], \"hsbs_paysubject\": [ { \"id\": 31, \"cashintergrationsys\": 5 }, { \"id\": 32, \"cashintergrationsys\": 7 } ],"
            + " \"hsas_paydetail\": [ { \"id\": 1, \"paysubjecthis\": 31, \"agencypaybill\": 71 }, { \"id\": 2, \"paysubjecthis\": 32 } ] }";
        Scenario.Result r = Scenario.run("{ \"list\": \"hsas_paydetail\", " + data + ", \"steps\": [ { \"select\": [1, 2] },"
            + " { \"operation\": \"donothing_createagency\" }, { \"operation\": \"donothing_viewbill\" } ] }");
        // Mixed cash systems stop bill creation before any dialog opens, but viewing bills still
        // opens the agency bill list.
        assertTrue(r.logged("notification.error 支付主体的对接出纳系统不同，请分别操作“生成代发单”。"));
        assertFalse(r.logged("showForm hsas_agencyopconfrim"));
        assertTrue(r.logged("\"billFormId\":\"hsas_agencypaybill\""));
        // Data permission is limited to payroll group 9, while the only bill is in group 5, so the
        // no-data message appears.
        Scenario.Result denied = Scenario.run("{ \"list\": \"hsas_paydetail\", " + data + ", \"permData\": { \"payrollgroup\": [9] },"
            + " \"steps\": [ { \"select\": [1] }, { \"operation\": \"donothing_viewbill\" } ] }");
        assertTrue(denied.logged("所选发放明细未生成代发单或无代发单权限，无对应可查询数据。"));
    }

    @Test
    void bankOfferExportsEligibleDetailWithChosenTemplate() throws Exception {
        Scenario.Result r = ScenarioFiles.run("p03/SWCPayDetailBankOfferList");
        // Of the two details, one is eligible, and its agent bank 95 is passed to the template
        // dialog.
        assertTrue(r.logged("\"customMap\":{\"agentpaybankIds\":[95],\"totalNum\":2,\"unEnableNum\":1,\"enableNum\":1}"));
        // The download URL is cut from the log line and read back from the temp file cache to
        // check the exported line for PD01.
        String url = r.log.stream().filter(l -> l.contains(": download ")).findFirst().get().replaceAll(".*download ", "");
        assertTrue(new String(CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(url).readAllBytes(),
            StandardCharsets.UTF_8).contains("PD01,6222000011112222,张三,5000"));
        // After export, detail 1 is marked offered with status 1 and no lock rows remain.
        assertEquals("1", Store.find("hsas_paydetail", 1L).getString("bankofferstatus"));
        assertTrue(Store.rows("hsas_paydetaillock").isEmpty());
        assertTrue(r.logged("\"billFormId\":\"hsas_bankreportlog\""));
    }

    @Test
    void bankOfferWithNothingEligibleOrExportedStops() {
        // Offering only detail 2 and then invalidating only detail 1 both fail with errors, and no
        // form opens.
        Scenario.Result r = ScenarioFiles.run("p03/SWCPayDetailBankOfferList",
            "[ { \"select\": [2] }, { \"operation\": \"donothing_bankoffer\" }, { \"select\": [1] },"
            + " { \"operation\": \"donothing_bankoffer_invalid\" } ]");
        assertTrue(r.logged("notification.error 银行报盘失败。"));
        assertTrue(r.logged("notification.error 报盘失效失败"));
        assertFalse(r.logged("showForm"));
    }

    @Test
    void bankOfferInvalidAsksAndReportsSuccess() {
        JSONObject sc = ScenarioFiles.load("p03/SWCPayDetailBankOfferList");
        // Marking detail 1 as offered lets invalidation go ahead: confirm yes, then the reason
        // dialog returns ok.
        sc.getJSONObject("data").getJSONArray("hsas_paydetail").getJSONObject(0).put("bankofferstatus", "1");
        sc.put("steps", JSON.parseArray("[ { \"select\": [1, 2] }, { \"operation\": \"donothing_bankoffer_invalid\" },"
            + " { \"confirm\": \"Yes\" }, { \"closeChild\": { \"returnData\": { \"isOk\": true, \"reason\": \"重复\" } } } ]"));
        Scenario.Result r = Scenario.run(sc);
        assertTrue(r.logged("confirm callbackid_bankofferinvalidsecond"));
        assertTrue(r.logged("operation batch_bankoffer_invalid success=true"));
        assertTrue(r.logged("notification.success 报盘失效成功。"));
    }

    @Test
    void bankOfferTemplateAndLogListsStayShutWithoutViewRight() {
        JSONObject sc = ScenarioFiles.load("p03/SWCPayDetailBankOfferList");
        // An offer record that references detail 1 gives the log hyperlink a row to act on.
        sc.getJSONObject("data").put("hsas_bankofferrrec", JSON.parseArray("[ { \"id\": 7, \"entryentity\": [ { \"paydetail\": 1 } ] } ]"));
        // Denying this one item on both the template and log forms cancels opening them, and the
        // hyperlink opens nothing either.
        sc.put("deny", JSON.parseArray("[\"hsas_bankoffertpl/47150e89000000ac\", \"hsas_bankreportlog/47150e89000000ac\"]"));
        sc.put("steps", JSON.parseArray("[ { \"operation\": \"donothing_opentpl\" }, { \"operation\": \"donothing_openlog\" },"
            + " { \"hyperlink\": { \"field\": \"bankofferlog_number\", \"row\": 0 } } ]"));
        Scenario.Result r = Scenario.run(sc);
        assertTrue(r.logged("operation donothing_opentpl cancelled"));
        assertFalse(r.logged("showForm"));
    }

    @Test
    void payStateFilterOrsFailedPaymentsUnlessTurnedOff() {
        // Builds a field-filter map holding an unpaid pay-state filter and a cash-system filter.
        QFilter unpaid = new QFilter("paystate", "=", "1");
        QFilter subject = new QFilter("paysubjecthis.cashintergrationsys.id", "=", 0L);
        BankOfferFilterEventArgs args = new BankOfferFilterEventArgs(new java.util.HashMap<>(
            java.util.Map.of("paystate", unpaid, "paysubjecthis.cashintergrationsys.id", subject)));
        // Before the flag is turned off, the result ORs in pay state 4 and leaves the cash-system
        // filter out.
        assertTrue(SWCPayDetailBankOfferList.getPayStateFilter(args).toString().contains("paystate = 4"));
        assertFalse(SWCPayDetailBankOfferList.getPayStateFilter(args).toString().contains("cashintergrationsys"));
        args.setPayFailEffect(false);
        args.getFieldFilterMap().clear();
        // With the flag off and no field filters left, there is no pay-state filter to return.
        assertNull(SWCPayDetailBankOfferList.getPayStateFilter(args));
    }
}
