/*
 * Checks the helper rules behind approval bills, agency pay amounts and bank offer messages
 * against host data seeded through Scenario.run. Each test seeds or resets that data and then
 * calls the static helpers directly, asserting on the DTOs, maps, booleans and strings they
 * return. A later Scenario.run replaces the earlier setup, so the second validateGrpPerm call sees
 * no permitted orgs and no bills.
 */
package kd.swc.hsas.business.approve;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.host.Scenario;
import kd.swc.hsas.business.agencypay.AgencyPayHelper;
import kd.swc.hsas.business.bankoffer.BankOfferHelper;
import kd.swc.hsas.business.cal.helper.HSASCalApproveBillHelper;
import kd.swc.hsas.common.dto.ApproveBillAccountDTO;
import kd.swc.hsas.common.dto.ApproveBillSalaryItemDTO;

/** Rules the approval, agency pay and bank offer jobs rest on. */
class ApproveRulesTest {
    @Test
    void itemStatisticsCountZeroAndOtherValuesButNotEmptyOnes() {
        // Two calc tables share items 5 and 6: item 5 holds 0 in one table and 7 in the other, and
        // item 6 holds 3 and null, so a null value falls in neither count.
        Scenario.run("{ \"data\": { \"hsas_caltable\": ["
            + " { \"id\": 1, \"hsas_caltableentry\": [ { \"salaryitem\": 5, \"calamountvalue\": 0 }, { \"salaryitem\": 6, \"calamountvalue\": 3 } ] },"
            + " { \"id\": 2, \"hsas_caltableentry\": [ { \"salaryitem\": 5, \"calamountvalue\": 7 }, { \"salaryitem\": 6, \"calamountvalue\": null } ] } ] } }");
        ApproveBillAccountDTO dto = ApproveBillService.getItemInfoInCalTable(List.of(1L, 2L));
        // In this data both the tables and the items number two, so this check alone does not tell
        // which of them is counted.
        assertEquals(2, dto.getTotalItemAccount());
        // The map is keyed by "salaryitem" followed by the item id.
        ApproveBillSalaryItemDTO five = dto.getApproveBillSalaryItemDTOMap().get("salaryitem5");
        assertEquals(1, five.getZeroItemAccount());
        assertEquals(1, five.getOtherItemAccount());
        ApproveBillSalaryItemDTO six = dto.getApproveBillSalaryItemDTOMap().get("salaryitem6");
        assertEquals(0, six.getZeroItemAccount());
        assertEquals(1, six.getOtherItemAccount());
    }

    @Test
    void billPermissionNeedsEveryPayrollGroupOfTheBill() {
        // The user may see org 100 only; group 1 lies in org 100 and group 2 in org 200, and bill
        // 8 names both groups in a comma-separated string.
        Scenario.run("{ \"permOrgs\": [100], \"data\": { \"hsas_payrollgrp\": [ { \"id\": 1, \"org\": 100 }, { \"id\": 2, \"org\": 200 } ],"
            + " \"hsas_approvebill\": [ { \"id\": 7, \"payrollgroups\": \"1\" }, { \"id\": 8, \"payrollgroups\": \"1,2\" } ] } }");
        Map<Long, Boolean> perm = HSASCalApproveBillHelper.validateGrpPerm("hsas", "4715a0df000000ac", List.of(7L, 8L));
        // Bill 7 passes because its one group is permitted, while bill 8 fails because one of its
        // two groups is not.
        assertTrue(perm.get(7L));
        assertFalse(perm.get(8L));
        // An empty scenario leaves no permitted orgs and no bills, and the helper then returns
        // null rather than a map.
        Scenario.run("{ }");
        assertNull(HSASCalApproveBillHelper.validateGrpPerm("hsas", "4715a0df000000ac", List.of(7L)));
    }

    @Test
    void unchangedBillNeedsNoAddsNoRemovalsAndNoTemplateSwitch() {
        // The first call passes no ids, no changes and no template and counts as unmodified; each
        // later call supplies exactly one non-empty argument and is reported as modified.
        assertTrue(ApproveSettingHelper.isNotModify(null, Map.of(), ""));
        assertFalse(ApproveSettingHelper.isNotModify(List.of(1L), null, null));
        assertFalse(ApproveSettingHelper.isNotModify(null, Map.of("1", 1), null));
        assertFalse(ApproveSettingHelper.isNotModify(null, null, "1"));
    }

    @Test
    void amountsAreGroupedAndVariablesReplaced() {
        // Thousands are grouped while the sign and all three decimals are kept; a text that is not
        // a number, such as "null", comes back unchanged.
        assertEquals("-1,234,567.005", AgencyPayHelper.formateDecimal("-1234567.005"));
        assertEquals("null", AgencyPayHelper.formateDecimal("null"));
        // The half at the third place rounds up: 2.345 at scale 2 gives 2.35.
        assertEquals("2.35", AgencyPayHelper.setAmountScale(new java.math.BigDecimal("2.345"), 2).toPlainString());
        // Only placeholders that have a value in the map are replaced, so ${批次号} stays as written.
        assertEquals("a_实值_${批次号}", BankOfferHelper.extractMessage("a_${总笔数}_${批次号}", Map.of("总笔数", "实值"), null));
        // With the first flag false and the second true, the placeholder becomes its name in 【】
        // brackets; with the first flag true, it becomes the sample value 2.
        assertEquals("【总笔数】", BankOfferHelper.extractMessage("${总笔数}", false, true));
        assertEquals("2", BankOfferHelper.extractMessage("${总笔数}", true, false));
    }
}
