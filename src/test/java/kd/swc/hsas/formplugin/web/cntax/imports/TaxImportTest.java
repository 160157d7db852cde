/*
 * Drives the tax data import pages through stored scenarios. The upload form tests check the
 * messages for an empty or mismatched upload, the data returned to the list, and the refusal when
 * a salary item is disabled. The importing page tests check which rows are written and how
 * failures are counted and kept in an error file. They also check that suspending one page leaves
 * a second running, that items missing from the file keep their amounts, and that an unknown
 * template ends the import.
 */
package kd.swc.hsas.formplugin.web.cntax.imports;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.form.FormShowParameter;
import kd.bos.host.Host;
import kd.bos.host.Scenario;
import kd.bos.host.ScenarioFiles;
import kd.bos.mvc.form.FormView;

class TaxImportTest {
    @Test
    void badFilesAreRemovedAndTheRestReturnsToTheList() {
        Scenario.Result r = ScenarioFiles.run("p08/TaxImportFormPlugin");
        assertTrue(r.logged("notification.tip 请上传本地数据文件。"));
        assertTrue(r.logged("notification.error wrong.xlsx: 上传的文件格式与所选择的专项附加扣除数据导入方案不一致。"));
        // The map holds only deduct.xlsx with 3 rows, so the mismatched file was dropped before
        // the data went back to the list.
        assertTrue(r.logged("\"fileRowCountMap\":{\"deduct.xlsx\":3},\"templateId\":34"));
        assertEquals("工号", r.view.getModel().getDataEntity().getString("uniquefield"));
    }

    @Test
    void disabledItemRefusesEveryFile() {
        JSONObject s = ScenarioFiles.load("p08/TaxImportFormPlugin");
        s.getJSONObject("data").getJSONArray("hsbs_salaryitem").getJSONObject(0).put("enable", "0");
        Scenario.Result r = Scenario.run(s);
        assertTrue(r.logged("子女教育薪酬项目不是启用状态无法上传"));
        assertFalse(r.logged("returnData"));
    }

    @Test
    void importWritesKnownEmployeesAndReportsTheRest() {
        Scenario.Result r = ScenarioFiles.run("p08/TaxImportingPlugin");
        assertEquals(1, r.changes.size());
        // Only employee 61 is written, with item 4100000011 at 1000.00; the other row counts as
        // the single failure and is written to the error file.
        assertTrue(r.changes.get(0).contains("\"employee\":61,\"entryentity\":[{\"id\":1000006,\"salaryitem\":4100000011,\"value\":1000.00}"));
        assertTrue(r.logged("text title 导入完成"));
        assertTrue(r.logged("text failcount 1"));
        assertTrue(r.view.getPageCache().get("errFileUrl").startsWith("tempfile/"));
    }

    @Test
    void suspendOnOneImportLeavesAnotherImportRunning() {
        Scenario.Result a = ScenarioFiles.run("p08/TaxImportingPlugin", "[{\"click\": \"btnsuspend\"}]");
        FormShowParameter p = new FormShowParameter();
        p.setFormId("hsas_taximporting");
        p.setCustomParams(a.view.getFormShowParameter().getCustomParams());
        // The second view shares the first view's custom params and parent, so an error file URL
        // on it shows that suspending the first import did not stop it.
        FormView b = Host.createView(p, (FormView) a.view.getParentView());
        b.open();
        assertNotNull(b.getPageCache().get("errFileUrl"));
    }

    @Test
    void importKeepsTheAmountsOfItemsTheFileDoesNotCarry() {
        JSONObject s = ScenarioFiles.load("p08/TaxImportingPlugin");
        // Record 471 already holds item 413 at 8000 and item 4100000011 at 300. After the import,
        // 413 keeps 8000 and 4100000011 becomes 1000.00; the trailing comma shows that more rows
        // follow.
        s.getJSONObject("data").put("hsas_taxdeduct", JSONObject.parseArray("[{\"id\": 471, \"employee\": 61, \"taxunit\": 81, \"isused\": \"0\","
            + " \"entryentity\": [{\"salaryitem\": 413, \"value\": 8000}, {\"salaryitem\": 4100000011, \"value\": 300}]}]"));
        Scenario.Result r = Scenario.run(s);
        assertTrue(r.changes.get(0).contains("[{\"id\":1000005,\"salaryitem\":413,\"value\":8000},{\"id\":1000006,\"salaryitem\":4100000011,\"value\":1000.00},"));
    }

    @Test
    void missingTemplateEndsTheImportWithAMessage() {
        JSONObject s = ScenarioFiles.load("p08/TaxImportingPlugin");
        // With templateId 99, the import is expected to find no template, show the failure message
        // and close without inserting anything.
        s.getJSONObject("params").put("templateId", 99);
        Scenario.Result r = Scenario.run(s);
        assertTrue(r.logged("message 导入过程异常，请联系管理员：模板不存在。"));
        assertTrue(r.logged("hsas_taximporting: close"));
        assertFalse(r.logged("inserted"));
    }
}
