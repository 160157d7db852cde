/*
 * Runs the salary file list scenarios: the all-employees list, the tax file relation list and the
 * add-tax-file preview. The tests check which controls are hidden, which rows are listed and how
 * the linked tax file opens. They also check that the preview depends on the query right, on the
 * user's scope and on a parent page.
 */
package kd.swc.hsas.formplugin.web.salaryfile;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.host.Scenario;
import kd.bos.host.ScenarioFiles;

class SalaryFileListsTest {
    @Test
    void allEmployeesListHidesConfirm() {
        assertTrue(ScenarioFiles.run("p09/ViewAllEmpList").logged("visible btnok,hisflexpanelap false"));
    }

    @Test
    void taxFileRelationsHideStoppedAndPreviewLinkedFile() {
        Scenario.Result r = ScenarioFiles.run("p09/SalaryTaxFileRelList");
        // The relation list must show row 41 alone, and the preview opens tax file 31 modally with
        // a region id and source 0.
        assertTrue(r.logged("hsas_salarytaxfilerel[list]: rows [41]"));
        assertTrue(r.logged("showForm itc_taxfile {\"pkId\":31,\"showType\":\"Modal\",\"params\":{\"regionId\":1000001,\"source\":0}}"));
    }

    @Test
    void taxFilePreviewNeedsQueryRight() {
        JSONObject sc = ScenarioFiles.load("p09/SalaryTaxFileRelList");
        // Denying this permission item on itc_taxfile must log the 查询 (query) right message, and
        // the tax file must not open.
        sc.put("deny", Arrays.asList("itc_taxfile/47150e89000000ac"));
        Scenario.Result r = Scenario.run(sc);
        assertTrue(r.logged("您没有“个税档案”的“查询”权限。"));
        assertFalse(r.logged("showForm itc_taxfile"));
    }

    @Test
    void taxFilePreviewNarrowsPickersAndMakesDateMandatory() {
        Scenario.Result r = ScenarioFiles.run("p09/SalaryFileAddTaxFileTmpPlugin");
        assertTrue(r.logged("mustInput empdate true"));
        assertTrue(r.logged("showForm bos_list {\"billFormId\":\"hsas_empgroup\",\"filters\":\"[id in [91]]\""));
        // A user scope row that targets employee group 92 narrows the group picker filter from the
        // default [91] to [92].
        Scenario.Result scoped = ScenarioFiles.run("p09/SalaryFileAddTaxFileTmpPlugin", sc -> sc.getJSONObject("data")
            .put("perm_userscope", JSON.parseArray("[ { \"id\": 1, \"kind\": \"empgroup\", \"target\": 92 } ]")));
        assertTrue(scoped.logged("showForm bos_list {\"billFormId\":\"hsas_empgroup\",\"filters\":\"[id in [92]]\""));
    }

    @Test
    void taxFilePreviewNeedsParentPage() {
        JSONObject sc = ScenarioFiles.load("p09/SalaryFileAddTaxFileTmpPlugin");
        // With the parent page removed from the scenario, the open must be logged as cancelled.
        sc.remove("parent");
        assertTrue(Scenario.run(sc).logged("open.cancelled"));
    }
}
