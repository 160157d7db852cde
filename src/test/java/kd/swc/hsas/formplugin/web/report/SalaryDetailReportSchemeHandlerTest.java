/*
 * Exercises the scheme handler that the supplier hands out for the salary detail report, on the
 * display scheme edit form with extra report data merged in. It checks how the left tree groups
 * salary items under statistics tags and which columns are defaults. It also checks when a save is
 * stopped and which approval templates are told when a scheme is deleted. schemeForm runs the
 * form, and handler builds the handler on its view.
 */
package kd.swc.hsas.formplugin.web.report;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.host.Scenario;
import kd.bos.host.ScenarioFiles;
import kd.swc.hsas.business.salaryrpt.SalaryRptService;
import kd.swc.hsbp.common.entity.RptDisplayColumnEntity;
import kd.swc.hsbp.formplugin.report.AbstractRptDisplayFormPlugin;

class SalaryDetailReportSchemeHandlerTest {
    @Test
    void inheritedReportTakesTheSettingsOfTheHandlersType() {
        // The inherited report's query is logged with the total switched off and subtotal type 3.
        Scenario.Result r = Scenario.run(ScenarioFiles.load("p15/SalaryDetailReportSchemeHandler"));
        assertTrue(r.logged("isshowtotal=false, sumtypesign=3]"));
    }

    /**
     * Tag 71 is a root with parent 0 and tag 72 is its child. Item 201 is enabled under 72, item
     * 202 is disabled under 71, and item 203 is text with no tag. Templates 81 and 82 cite schemes
     * 61 and 62.
     */
    private static final String ITEMS = "{"
        + "\"hsbp_rptshownode\": [ { \"rpttype\": { \"number\": \"hsas_salarydetailrpt\" }, \"number\": \"hsbs_employee.name\","
        + "   \"name\": \"姓名\", \"isfixed\": true }, { \"rpttype\": { \"number\": \"hsas_salarydetailrpt\" },"
        + "   \"number\": \"caltask.name\", \"name\": \"核算任务\" } ],"
        + "\"hsbs_statisticstag\": [ { \"id\": 71, \"name\": \"应发\", \"number\": \"T01\", \"status\": \"C\", \"parent\": { \"id\": 0 } },"
        + "   { \"id\": 72, \"name\": \"固定\", \"number\": \"T02\", \"status\": \"C\", \"parent\": { \"id\": 71 } } ],"
        + "\"hsbs_salaryitem\": [ { \"id\": 201, \"name\": \"基本工资\", \"status\": \"C\", \"enable\": \"1\","
        + "   \"datatype\": { \"showtype\": \"amount\" }, \"statisticstag\": { \"id\": 72, \"name\": \"固定\" } },"
        + "   { \"id\": 202, \"name\": \"奖金\", \"status\": \"C\", \"enable\": \"0\", \"datatype\": { \"showtype\": \"amount\" },"
        + "   \"statisticstag\": { \"id\": 71, \"name\": \"应发\" } },"
        + "   { \"id\": 203, \"name\": \"备注\", \"status\": \"C\", \"enable\": \"1\", \"datatype\": { \"showtype\": \"text\" } } ],"
        + "\"hsas_approvebilltpl\": [ { \"id\": 81, \"schemeentryentity\": [ { \"reportscheme\": 61 } ] },"
        + "   { \"id\": 82, \"schemeentryentity\": [ { \"reportscheme\": 62 } ] } ] }";

    /** The handler the supplier registered for the detail report builds, on the open scheme form. */
    private static ISalaryReportSchemeHandler handler(Scenario.Result r) {
        return ISalaryReportSchemeHandlerSupplier.staticSupply("hsas_salarydetailrpt", r.view,
            new AbstractRptDisplayFormPlugin() { }, new SalaryRptService("hsas_salarydetailrpt"));
    }

    private static Scenario.Result schemeForm(String steps) {
        JSONObject sc = ScenarioFiles.load("p15/DisplaySchemeEditPlugin");
        // putAll replaces any table of the same name in the stored data with the one from ITEMS
        // rather than adding rows to it.
        sc.getJSONObject("data").putAll(JSON.parseObject(ITEMS));
        sc.put("steps", JSON.parseArray(steps));
        return Scenario.run(sc);
    }

    @Test
    void leftTreeNestsSalaryItemsUnderTheirStatisticsTags() {
        Scenario.Result r = schemeForm("[]");
        ISalaryReportSchemeHandler handler = handler(r);
        assertTrue(handler instanceof SalaryDetailReportSchemeHandler);
        List<RptDisplayColumnEntity> tree = handler.getLeftTreeDataList();
        // Item 201 reaches the tree through tag 72 inside tag 71, item 202 hangs straight under
        // 71, and untagged item 203 stays at the salary item root. The tag branch lists both tags
        // flat.
        assertEquals("[hsbs_employee.name, caltask.name,"
            + " hsbs_salaryitem[type_71[type_72[itemsalary_201], itemsalary_202], itemsalary_203],"
            + " hsbs_statisticstag[itemtag_71, itemtag_72], hsbs_bizitem, hsbs_fetchitem]", tree.toString());
        // Disabled item 202 keeps its place, but its label gets a disabled suffix.
        assertEquals("奖金（已禁用）", tree.get(2).getChildren().get(0).getChildren().get(1).getFieldName());
        assertEquals("[hsbs_employee.name]", handler.getDefaultColumns().toString());
        // The disabled ids are kept in the page cache as a Base64 serialized list.
        assertEquals("[itemsalary_202]", SerializationUtils.deSerializeFromBase64(r.view.getPageCache().get("DISABLEITEMIDS")).toString());
        assertTrue(r.logged("tree.addNodes treeviewap " + tree));
    }

    @Test
    void tagWhoseParentHasNoRowKeepsItsItems() {
        JSONObject sc = ScenarioFiles.load("p15/DisplaySchemeEditPlugin");
        // Pointing tag 72 at a parent with no row makes it a second root beside 71, and item 201
        // stays under it.
        sc.getJSONObject("data").putAll(JSON.parseObject(ITEMS.replace("\"parent\": { \"id\": 71 }", "\"parent\": { \"id\": 99 }")));
        List<RptDisplayColumnEntity> tree = handler(Scenario.run(sc)).getLeftTreeDataList();
        assertEquals("hsbs_salaryitem[type_71[itemsalary_202], type_72[itemsalary_201], itemsalary_203]", tree.get(2).toString());
    }

    @Test
    void savingNeedsNameAndNumberInTheFirstTwoRows() {
        Scenario.Result r = schemeForm("[]");
        // The stored scheme passes as is. Replacing the field in row 1 or row 0 with caltask.name
        // makes the check fail with a tip.
        assertTrue(handler(r).beforeDoSaveOperation());
        r = schemeForm("[ { \"set\": { \"field\": \"fieldvalue\", \"value\": \"caltask.name\", \"row\": 1 } } ]");
        assertFalse(handler(r).beforeDoSaveOperation());
        // The handler runs outside the scenario, so its tip is looked up in the host log.
        assertTrue(kd.bos.host.Host.log().stream().anyMatch(l -> l.endsWith("notification.tip 第一行和第二行需为姓名和工号。")));
        r = schemeForm("[ { \"set\": { \"field\": \"fieldvalue\", \"value\": \"caltask.name\", \"row\": 0 } }, { \"operation\": \"save\" } ]");
        // Through the page's save operation, the same failure cancels the save.
        assertTrue(r.logged("notification.tip 第一行和第二行需为姓名和工号。") && r.logged("operation save cancelled"));
    }

    @Test
    void deletingASchemeTellsTheApprovalTemplatesThatCiteIt() {
        Scenario.Result r = schemeForm("[]");
        handler(r).afterDeleteDisplaySchema("61");
        // Only template 81 cites scheme 61, so exactly one change is written, with modify type 2,
        // and template 82 is left alone.
        List<String> changes = kd.bos.host.Store.changes();
        assertEquals(1, changes.size());
        assertTrue(changes.get(0).contains("\"approvebilltpl\":81") && changes.get(0).contains("\"modifytype\":\"2\""));
        // The page's own delete operation must produce the same change.
        Scenario.Result page = schemeForm("[ { \"operation\": \"delete\" } ]");
        assertTrue(page.changes.stream().anyMatch(c -> c.contains("\"approvebilltpl\":81") && c.contains("\"modifytype\":\"2\"")));
    }

    @Test
    void attendanceIntegrationJoinsBothBusinessItemBranches() {
        JSONObject sc = ScenarioFiles.load("p15/DisplaySchemeEditPlugin");
        // The wtcinte parameter, stored as a JSON string, switches on attendance integration.
        sc.getJSONObject("data").putAll(JSON.parseObject("{ \"hsbp_salaryparam\": [ { \"number\": \"wtcinte\","
            + " \"value\": \"{\\\"enableWtcInte\\\": true, \\\"scheme\\\": 2}\" } ],"
            + " \"hsbs_bizitem\": [ { \"id\": 91, \"name\": \"餐补\", \"status\": \"C\", \"enable\": \"1\" } ],"
            + " \"hsbs_attbizitem\": [ { \"id\": 95, \"name\": \"加班时长\", \"status\": \"C\", \"enable\": \"1\","
            + " \"attitemtype\": 3 } ] }"));
        List<RptDisplayColumnEntity> tree = handler(Scenario.run(sc)).getLeftTreeDataList();
        // With no ITEMS merged, the salary item and tag branches are empty. The business item
        // branch becomes a parent over ordinary item 91 and attendance item 95, and item type 3
        // places item 95 under the overtime node.
        assertEquals("[hsbs_salaryitem, hsbs_statisticstag, hsbs_bizitem_all[hsbs_bizitem[itembiz_91],"
            + " hsbs_attbizitem[overtime[itematt_95]]], hsbs_fetchitem]", tree.toString());
    }
}
