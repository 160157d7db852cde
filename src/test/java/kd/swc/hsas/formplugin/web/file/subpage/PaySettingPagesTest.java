/*
 * Drives the pay-setting sub-pages of a salary file through stored p09 scenarios and inspects
 * logs, saved changes and the final data model. The pages are item-group config, history lists,
 * preview, templates, the rule confirm dialog, the salary item picker and the pay-setting editor.
 * Some tests read IDataModel entry rows by index, so they depend on row order as well as values.
 * Others trim or edit the stored scenario first, to reach error and confirmation paths without
 * repeating the whole flow.
 */
package kd.swc.hsas.formplugin.web.file.subpage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.host.Scenario;
import kd.bos.host.ScenarioFiles;

class PaySettingPagesTest {
    @Test
    void itemGroupNeedsDateThenFiltersByRegionDateAndOrg() {
        Scenario.Result r = ScenarioFiles.run("p09/ItemGroupConfigEdit");
        // The item group starts as required, and a tip asks for the effective date before the
        // picker is filtered. The filter combines region (country 1000001 or areatype 1), a
        // firstbsed date bound and org 100. Once the date is filled, the field is no longer
        // required.
        assertTrue(r.logged("mustInput itemgrp true"));
        assertTrue(r.logged("notification.tip 请先填写生效日期。"));
        assertTrue(r.logged("\"filters\":\"[country = 1000001 or (areatype = 1), firstbsed <= "));
        assertTrue(r.logged("org in [100]]"));
        assertTrue(r.logged("mustInput itemgrp false"));
        // The picker lists the item groups that pass the plug-in's filter.
        assertTrue(r.logged("hsas_itemgroup[list]: rows [51]"));
        // The -regions variant lets two groups, 55 and 56, through the same filter.
        assertTrue(ScenarioFiles.run("p09/ItemGroupConfigEdit-regions").logged("hsas_itemgroup[list]: rows [55,56]"));
    }

    @Test
    void itemGroupHistoryListShowsAuditedFilesAndOpensChange() {
        Scenario.Result r = ScenarioFiles.run("p09/SalaryFileItemGrpCfgList");
        assertTrue(r.logged("hsas_itemgrpcfg[list]: rows [5]"));
        // Row 5 shows the item name in its dynamic text column and a pay amount of 12.5, and
        // opening it shows the change form for record 7's counterpart, pkId 5.
        assertTrue(r.logged("cell dynamictextlistcolumnap 5 工资实发"));
        assertTrue(r.logged("cell payamount 5 12.5"));
        assertTrue(r.logged("showForm hsas_itemgrpcfghis {\"pkId\":5"));
    }

    @Test
    void paySettingHistoryListOpensEditOnlyForLiveRecord() {
        Scenario.Result r = ScenarioFiles.run("p09/SalaryFilePaySettingList");
        assertTrue(r.logged("cell dynamictextlistcolumnap 7 其他"));
        assertTrue(r.logged("showForm hsas_paysettinghis_m {\"pkId\":7"));
        // Record 7 opens for viewing, but modify on a deleted or expired record shows the tip and
        // the operation is cancelled.
        assertTrue(r.logged("notification.tip 已删除或已失效的数据不能修改。"));
        assertTrue(r.logged("operation donothing_modify cancelled"));
    }

    @Test
    void previewShowsOnlyFilledLabelsAndAuditBadge() {
        Scenario.Result r = ScenarioFiles.run("p09/PersonFilePreviewPlugin");
        assertTrue(r.logged("text name 张三"));
        assertTrue(r.logged("text payrollregionname 中国"));
        assertTrue(r.logged("visible auditlabelap true"));
        // No text is set for the payroll group name, since only filled labels are shown.
        assertFalse(r.logged("text payrollgroupname"));
    }

    @Test
    void templateGridsGetSampleRows() {
        IDataModel m = ScenarioFiles.run("p09/SalaryFilePaySettingTpPlugin").view.getModel();
        // The first grid gets one sample row and the second gets four. Row 3 of the second grid
        // holds a card number masked between its first four and last four digits.
        assertEquals(1, m.getEntryRowCount("entryentity"));
        assertEquals(4, m.getEntryRowCount("entryentity1"));
        assertEquals("6214************4444", m.getValue("perbankcardno1", 3));
    }

    @Test
    void ruleConfirmFillsGridAndReturnsRowsOnOk() {
        Scenario.Result r = ScenarioFiles.run("p09/SalaryPaySettingByPayRuleConfirmEdit");
        // Confirm returns isOk with payRuleId 81. The grid then has two rows: the first with
        // salary item 21, and the second whose salary item id reads as 0.
        assertTrue(r.logged("\"isOk\":true,\"payRuleId\":81"));
        IDataModel m = r.view.getModel();
        assertEquals(2, m.getEntryRowCount("entryentity"));
        assertEquals(21L, m.getEntryRowEntity("entryentity", 0).getLong("salaryitem.id"));
        assertEquals(0L, m.getEntryRowEntity("entryentity", 1).getLong("salaryitem.id"));
    }

    @Test
    void salaryItemPickerWritesChosenItemIntoRememberedRow() {
        Scenario.Result r = ScenarioFiles.run("p09/SalaryFileCommonValidateEdit");
        // The picker is limited to enabled items in status C whose data type shows as amount.
        assertTrue(r.logged("\"billFormId\":\"hsbs_salaryitem\",\"filters\":\"[status = C, enable = 1, datatype.showtype = amount"));
        IDataModel m = r.view.getModel();
        // The chosen item lands in row 1, the row remembered when the picker opened, setting its
        // display name, mark 1 and id 21. Row 0 keeps mark 0.
        assertEquals("工资实发", m.getValue("salaryitemshow", 1));
        assertEquals("1", m.getValue("salaryitemmark", 1));
        assertEquals(21L, m.getEntryRowEntity("entryentity", 1).getLong("salaryitem.id"));
        assertEquals("0", m.getValue("salaryitemmark", 0));
    }

    @Test
    void generateByRuleCoversRowsWithRuleAndCardThenSaves() {
        Scenario.Result r = ScenarioFiles.run("p09/SalaryPaySettingEdit");
        assertTrue(r.logged("showForm hsas_paysettingbyrule"));
        // After generation, row 1's operation column is hidden.
        assertTrue(r.logged("hiddenItems operationcolumnap row 1 entryentity"));
        assertTrue(r.changes.stream().anyMatch(c -> c.contains("\"payrule\":81") && c.contains("\"perbankcard\":81")
            && c.contains("\"salaryitemshow\":\"其他\"")));
    }

    @Test
    void generateWithoutRuleStopsWithError() {
        JSONObject sc = ScenarioFiles.load("p09/SalaryPaySettingEdit");
        // Removing the pay account config data and keeping only the first step means no rule is
        // found, so the rule page never opens.
        sc.getJSONObject("data").remove("hsas_payaccountcfg");
        sc.put("steps", sc.getJSONArray("steps").subList(0, 1));
        Scenario.Result r = Scenario.run(sc);
        assertTrue(r.logged("notification.error 未找到已审核且可用的发放规则。"));
        assertFalse(r.logged("showForm hsas_paysettingbyrule"));
    }

    @Test
    void savingWithoutOtherItemAsksFirst() {
        // Save first asks a question because no Other pay item is set; answering Yes lets the save
        // succeed.
        Scenario.Result r = ScenarioFiles.run("p09/SalaryPaySettingEdit", "[{ \"operation\": \"save\" }, { \"confirm\": \"Yes\" }]");
        assertTrue(r.logged("发放设置中未对“其他”实发项目进行设置"));
        assertTrue(r.logged("operation save success=true"));
    }
}
