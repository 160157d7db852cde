/*
 * Checks the import, export and history-effect plug-ins of salary files by running stored p09
 * scenarios and matching their log lines and recorded data changes. The helper changed looks for a
 * single change that begins with a given prefix and contains every given fragment. This lets
 * several fields of one inserted row be checked together instead of matching across different
 * rows.
 */
package kd.swc.hsas.formplugin.web.file;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.host.Scenario;
import kd.bos.host.ScenarioFiles;

class ImportExportTest {
    /**
     * True only when one change string both starts with prefix and contains all parts. With no
     * parts given, any change with that prefix matches.
     */
    private static boolean changed(Scenario.Result r, String prefix, String... parts) {
        return r.changes.stream().anyMatch(c -> c.startsWith(prefix) && java.util.Arrays.stream(parts).allMatch(c::contains));
    }

    @Test
    void salaryFileImportFillsFromPositionAndConfirmsChange() {
        Scenario.Result r = ScenarioFiles.run("p09/SalaryFileHRImportPlugin");
        // The import must ignore the data-rule permission validator and limit position lookups to
        // employee 11, excluding position status 1020_S.
        assertTrue(r.logged("validator DATA_RULE_PERM_VALIDATOR IGNORE"));
        assertTrue(r.logged("refFilters hsbs_empposf7query [employee.id = 11, posstatus.number != 1020_S]"));
        assertTrue(r.logged("refFilters bos_org [enable = 1]"));
        assertTrue(r.logged("saveafteraudit hsas_salaryfile [1,2]"));
        // Two inserted files are expected. One is for employee 11, dated from 2025-03-01 and not
        // escrow staff. The other is F002, marked as escrow staff.
        assertTrue(changed(r, "inserted hsas_salaryfile", "\"employee\":11", "\"bsed\":\"2025-03-01", "\"isescrowstaff\":false"));
        assertTrue(changed(r, "inserted hsas_salaryfile", "\"number\":\"F002\"", "\"isescrowstaff\":true"));
    }

    @Test
    void permissionValidatorIsSkipped() {
        Scenario.Result r = ScenarioFiles.run("p09/SalaryFileHRImportPermIgnoreValidator");
        assertTrue(r.logged("validator DATA_RULE_PERM_VALIDATOR IGNORE"));
        assertTrue(r.logged("save hsas_salaryfile [1]"));
    }

    @Test
    void paySettingImportKeepsOwnCardsAndRejectsOthers() {
        Scenario.Result r = ScenarioFiles.run("p09/SalaryFilePaySettingHRImportPlugin");
        assertTrue(r.logged("refFilters hsas_salaryfile [status in [A, B, C], number = F001]"));
        // Row 4 of the pay-setting sheet is rejected because its card number does not match the
        // employee's cards, while record 7 is still saved.
        assertTrue(r.logged("rowError 发放设置 4-4 银行卡号与员工的银行卡不匹配。"));
        assertTrue(r.logged("save hsas_paysetting [7]"));
        assertTrue(changed(r, "inserted hsas_paysetting", "\"perbankcard\":81", "\"ismanuallymodify\":true"));
        // No inserted pay setting may carry a payrule field.
        assertFalse(changed(r, "inserted hsas_paysetting", "\"payrule\""));
    }

    @Test
    void itemGroupImportTakesFileNumbers() {
        Scenario.Result r = ScenarioFiles.run("p09/SalaryFileItemGrpCfgHRImportPlugin");
        // The extra filter map limits the lookup to salary files in status C and records in status
        // A; the escaped quotes are the nested JSON text exactly as logged.
        assertTrue(r.logged("\"EXTRA_FILTER_MAP\":\"{\\\"salaryfile.status\\\":\\\"C\\\",\\\"status\\\":\\\"A\\\"}\""));
        assertTrue(changed(r, "inserted hsas_itemgrpcfg", "\"id\":5", "\"number\":\"F001\""));
        assertTrue(changed(r, "inserted hsas_itemgrpcfg", "\"id\":6", "\"number\":\"F002\""));
    }

    @Test
    void exportsNarrowPositionsAndFillCardNumbers() {
        // The first export run narrows position lookups to employees 11 and 12, business status 1
        // and not deleted.
        assertTrue(ScenarioFiles.run("p09/SalaryFileHRExportPlugin")
            .logged("refFilters hsbs_empposf7query [employee.id in [11, 12], businessstatus = 1 and (isdeleted = false)]"));
        Scenario.Result r = ScenarioFiles.run("p09/SalaryFilePaySettingHRExportPlugin");
        assertTrue(r.logged("serial true"));
        // Entry 701 gets its card number written. Entry 702 gets the bankcardnum key with no val,
        // so a row without a matched card is written without a number.
        assertTrue(r.logged("write [{\"key\":\"entryentity_id\",\"val\":\"701\"},{\"key\":\"bankcardnum\",\"val\":\"6214001\"}]"));
        assertTrue(r.logged("write [{\"key\":\"entryentity_id\",\"val\":\"702\"},{\"key\":\"bankcardnum\"}]"));
    }

    @Test
    void historyEffectReleasesCertificatesAndRefreshesOnHold() {
        Scenario.Result r = ScenarioFiles.run("p09/SalaryFileHisVersionEffectPlugin");
        // Only certificate detail 91 is deleted and 92 must remain; the on-hold bill 41 is then
        // updated to salary file version 1.
        assertTrue(r.changes.contains("deleted hsbs_certdetail {\"id\":91}"));
        assertFalse(r.changes.contains("deleted hsbs_certdetail {\"id\":92}"));
        assertTrue(changed(r, "updated hsas_onholdbill", "\"id\":41", "\"salaryfilev\":1"));
    }
}
