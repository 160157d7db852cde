/*
 * Tests the sidebar edit pages of a salary file: the pay-setting history editor, and the tax-file
 * link plug-in with its picker. The pay-setting case follows one record through a mutex lock, a
 * save refused because nothing changed, a successful save after audit, and the lock release. The
 * tax-file cases check the picker filter and check that a discarded file blocks linking.
 */
package kd.swc.hsas.formplugin.web.file.sidebar;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.host.Scenario;
import kd.bos.host.ScenarioFiles;

class SidebarEditTest {
    @Test
    void paySettingHistoryEditRefusesUnchangedSaveAndReleasesLockAfterSave() {
        Scenario.Result r = ScenarioFiles.run("p09/SalaryPaySettingHisEdit");
        // Both the lock and its later release must be logged for record 7 with the modify action.
        assertTrue(r.logged("mutex: lock hsas_paysetting 7 modify"));
        assertTrue(r.logged("title 薪资发放设置 - 张三"));
        assertTrue(r.logged("notification.tip 您当前未做任何修改，保存无效。"));
        assertTrue(r.logged("operation saveafteraudit success=true"));
        assertTrue(r.logged("mutex: release hsas_paysetting 7 modify"));
        // The saved entry list starts with row 1000001 keeping payrate 100 and mark 0, followed by
        // a row beginning with currency 7.
        assertTrue(r.changes.stream().anyMatch(c -> c.contains(
            "\"entryentity\":[{\"id\":1000001,\"payrate\":100,\"salaryitemmark\":\"0\"},{\"currency\":7,")));
    }

    @Test
    void taxFileLinkAddedFromPickerExcludingLinkedFiles() {
        Scenario.Result r = ScenarioFiles.run("p09/SalaryTaxFileRelPlugin");
        // The picker offers only current, non-E files of employee 11 and excludes 31, which is
        // already linked.
        assertTrue(r.logged("\"filters\":\"[employee.id = 11, status != E, iscurrentversion = true, id not in [31]]\""));
        assertTrue(r.logged("oplog donothing_new 新增关联关系成功"));
        assertTrue(r.changes.stream().anyMatch(c -> c.startsWith("inserted hsas_salarytaxfilerel") && c.contains("\"taxfile\":32")));
    }

    @Test
    void discardedFileCannotGetTaxFileLinks() {
        JSONObject sc = ScenarioFiles.load("p09/SalaryTaxFileRelPlugin");
        // Marking the first file E and keeping only the first step stops the flow at the discard
        // message, before any picker opens.
        sc.getJSONObject("data").getJSONArray("hsas_salaryfile").getJSONObject(0).put("status", "E");
        sc.put("steps", sc.getJSONArray("steps").subList(0, 1));
        Scenario.Result r = Scenario.run(sc);
        assertTrue(r.logged("该档案已废弃，不能操作。"));
        assertFalse(r.logged("showForm bos_listf7"));
    }

    @Test
    void taxFilePickerListsOnlyEmployeesLiveFilesOfRegion() {
        // Only file 31 remains in the tax-file picker list.
        assertTrue(ScenarioFiles.run("p09/TaxFileF7List").logged("hsas_taxfilef7[list]: rows [31]"));
    }
}
