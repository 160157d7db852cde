/*
 * Exercises the approval-template selection dialog through its named scenario. Each test either
 * runs it as loaded or edits the scenario JSON first, by removing data, replacing or dropping
 * steps, or adding params. It then checks log lines, returned data or stored changes. One test
 * registers an extension with HRPlugInProxyFactory under the name in EXT. It unregisters it in a
 * finally block so the registration cannot leak into later tests, even when the run throws.
 */
package kd.swc.hsas.formplugin.web.approve;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.host.Scenario;
import kd.bos.host.ScenarioFiles;
import kd.hr.hbp.business.service.diff.HRPlugInProxyFactory;
import kd.sdk.swc.hsas.business.extpoint.approve.IApproveBillCreateExtPlugin;
import kd.sdk.swc.hsas.common.events.approve.CreateApproveBillCalPersonDealEventArgs;

class CalApproveSelectViewListPluginTest {
    /**
     * Key for registering and unregistering the extension; it must equal the fully qualified name
     * of IApproveBillCreateExtPlugin.
     */
    private static final String EXT = "kd.sdk.swc.hsas.business.extpoint.approve.IApproveBillCreateExtPlugin";

    @Test
    void okReturnsRememberedTemplateAfterPayDetailConfirm() {
        Scenario.Result r = ScenarioFiles.run("p11/CalApproveSelectViewListPlugin");
        // The template lookup is filtered to org 100 or org 0, status C, enabled and data status
        // other than -1.
        assertTrue(r.logged("\"filters\":\"[org.id = 100 or (org.id = 0), status = C, enable = 1, datastatus != -1]\""));
        assertTrue(r.logged("confirm donothing_ok 有1条符合条件的核算记录未生成发放明细，是否生成审批单？"));
        assertTrue(r.logged("returnData {\"approveBillTplId\":900,\"isAll\":true,\"isOnHold\":false}"));
        assertTrue(r.changes.get(0).startsWith("updated hsas_approvetplrecord {\"approvebilltpl\":900"));
    }

    @Test
    void missingOrDisabledTemplateIsRefused() {
        Scenario.Result none = ScenarioFiles.run("p11/CalApproveSelectViewListPlugin", sc -> {
            // With the remembered template record removed and step 2 dropped, no template is
            // chosen, so OK must stop with the choose-template error.
            sc.getJSONObject("data").remove("hsas_approvetplrecord");
            sc.getJSONArray("steps").remove(2);
        });
        assertTrue(none.logged("notification.error 请选择薪资审批单模板。"));
        Scenario.Result disabled = ScenarioFiles.run("p11/CalApproveSelectViewListPlugin", sc -> {
            JSONArray steps = sc.getJSONArray("steps");
            // Step 0 now sets the template field to 910. The run expects 910 to be disabled, so OK
            // is refused and no data is returned.
            steps.set(0, JSONObject.parseObject("{ \"set\": { \"field\": \"approvebilltpl\", \"value\": 910 } }"));
            steps.remove(2);
        });
        assertTrue(disabled.logged("notification.error 模板已禁用，请重新选择。"));
        assertFalse(disabled.logged("returnData"));
    }

    @Test
    void extensionNarrowsPersonsToAPartialBill() {
        HRPlugInProxyFactory.register(EXT, new IApproveBillCreateExtPlugin() {
            @Override
            public void beforeCreateSetCalPersonSet(CreateApproveBillCalPersonDealEventArgs args) {
                // The extension removes person 2L and sets a custom message. The run then expects
                // a partial bill, with isAll false and calPersons [1,3], and expects the message
                // to pass through unchanged.
                args.getCalPersonSet().remove(2L);
                args.setErrorCustomMsg("二号已剔除");
            }
        });
        Scenario.Result r;
        try {
            r = ScenarioFiles.run("p11/CalApproveSelectViewListPlugin", sc -> {
                sc.getJSONObject("params").put("calPersonOnHoldSet", "[]");
                sc.getJSONArray("steps").remove(2);
            });
        } finally {
            HRPlugInProxyFactory.unregister(EXT);
        }
        assertTrue(r.logged("\"isAll\":false"));
        assertTrue(r.logged("\"calPersons\":\"[1,3]\""));
        assertTrue(r.logged("\"errorCustomMsg\":\"二号已剔除\""));
    }

    @Test
    void previewSavesAPreviewBillAndOpensIt() {
        Scenario.Result r = ScenarioFiles.run("p11/CalApproveSelectViewListPlugin", sc -> {
            JSONArray steps = sc.getJSONArray("steps");
            // Step 1 is replaced before step 0 is removed, so index 1 still points at the intended
            // step and the preview operation becomes the first step.
            steps.set(1, JSONObject.parseObject("{ \"operation\": \"donothing_preview\" }"));
            steps.remove(0);
        });
        assertTrue(r.logged("\"params\":{\"ispreview\":\"ispreview\""));
        assertTrue(r.logged("hsas_approvebill: qrcode qrcodeap PREVIEW_APPROVEBILL-"));
        // The spaces around the entity name keep changes to entities such as hsas_approvebilltpl
        // from matching, because their names only start with hsas_approvebill.
        String bill = r.changes.stream().filter(c -> c.contains(" hsas_approvebill ")).findFirst().orElseThrow();
        assertTrue(bill.contains("\"calentryentity\":[{\"calpersonid\":1,\"caltableid\":11,"));
        assertTrue(bill.contains("\"totalpersonnum\":2,\"totalsalaryfilenum\":2"));
    }
}
