/*
 * Tests the import/export template editor. The wizard tests walk the base-info and entry pages,
 * checking required fields, duplicate numbers, fixed export fields and page moves. The base-info
 * tests cover default-template handling and template type changes. The entry, picker, upload and
 * view tests check locks on fixed rows, salary-item picking, rows built from an uploaded header
 * and the read-only view, and the list test checks scene names and copying.
 */
package kd.swc.hsas.formplugin.web.cntax.taxtemplate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Host;
import kd.bos.host.Scenario;
import kd.bos.host.ScenarioFiles;

class TaxTemplateTest {
    private static List<String> entry(Scenario.Result r, String key) {
        // String.valueOf turns each value, null included, into text, so the rows compare as
        // strings.
        return r.view.getModel().getEntryEntity("entryentity").stream().map(e -> String.valueOf(e.get(key)))
            .collect(Collectors.toList());
    }

    @Test
    void wizardChecksBaseInfoThenInsertsFixedExportFields() {
        Scenario.Result r = ScenarioFiles.run("p08/TaxImportExportTemplateTabEdit");
        assertTrue(r.logged("notification.tip 请按要求填写必填项。"));
        // The wizard reports empty required fields and a duplicate number.
        assertTrue(r.logged("notification.error 编码不允许重复。"));
        assertTrue(r.logged("tab.active tabap entryentitypage"));
        // The five fixed export fields come first in this order; taxableitem is present because
        // the first category has an income item name.
        assertEquals(List.of("employee.empnumber", "employee.name", "hsbs_percre.credentialstype.name", "hsbs_percre.number", "taxableitem"),
            entry(r, "field"));
        // curpage counts wizard pages, and after these steps it stands at 3.
        assertEquals(3, r.view.getModel().getDataEntity().getInt("curpage"));
    }

    @Test
    void categoryWithoutIncomeItemHasNoIncomeItemFixedField() {
        JSONObject s = ScenarioFiles.load("p08/TaxImportExportTemplateTabEdit");
        // Without taxableitemname on the first category, the taxableitem row is left out, leaving
        // four fixed fields.
        s.getJSONObject("data").getJSONArray("hsbs_taxcategory").getJSONObject(0).remove("taxableitemname");
        Scenario.Result r = Scenario.run(s);
        assertEquals(List.of("employee.empnumber", "employee.name", "hsbs_percre.credentialstype.name", "hsbs_percre.number"),
            entry(r, "field"));
    }

    @Test
    void savedTemplateOpenedForEditingMovesToTheNextPage() {
        Scenario.Result r = ScenarioFiles.run("p08/TaxImportExportTemplateTabEdit", s -> {
            s.put("pkId", 31);
            s.put("status", "EDIT");
            s.put("steps", JSON.parseArray("[ { \"operation\": \"donothing_nextpage\" } ]"));
        });
        // Editing saved template 31 does not flag its own number as a duplicate, and nextpage
        // moves curpage to 2.
        assertFalse(r.logged("不允许重复"));
        assertEquals(2, r.view.getModel().getDataEntity().getInt("curpage"));
    }

    @Test
    void goingBackFromTheEntryPageClearsItsRows() {
        JSONObject s = ScenarioFiles.load("p08/TaxImportExportTemplateTabEdit");
        // Going back from the entry page empties its rows and sets curpage to 2.
        s.getJSONArray("steps").add(JSON.parseObject("{ \"operation\": \"donothing_lastpage\" }"));
        Scenario.Result r = Scenario.run(s);
        assertTrue(r.view.getModel().getEntryEntity("entryentity").isEmpty());
        assertEquals(2, r.view.getModel().getDataEntity().getInt("curpage"));
    }

    @Test
    void defaultSaveAsksBeforeReplacingTheSceneDefault() {
        Scenario.Result r = ScenarioFiles.run("p08/TaxImportExportTemplateBaseInfoEdit");
        assertTrue(r.logged("confirm TEMPLATE_SAVE_CONFIRM 相同的适用场景下已存在可用的系统预置的默认方案：T01系统方案"));
        // After the confirm, template 31 is disabled first, then 32 is saved as enabled and
        // default, and its view opens in the current form.
        assertEquals(2, r.changes.size());
        assertTrue(r.changes.get(0).contains("\"enable\":\"0\",\"entryentity\":[],\"id\":31"));
        assertTrue(r.changes.get(1).contains("\"defaulttemplate\":\"1\",\"enable\":\"1\",\"entryentity\":[],\"id\":32"));
        assertTrue(r.logged("showForm hsas_taxtemplateview {\"pkId\":32,\"showType\":\"InCurrentForm\""));
    }

    @Test
    void templateSavedInASceneWithoutDefaultIsStoredAsTheDefault() {
        Scenario.Result r = ScenarioFiles.run("p08/TaxImportExportTemplateBaseInfoEdit", s -> {
            // With the first stored template disabled, the scene has no default, so saving 32
            // makes it the default without asking.
            s.getJSONObject("data").getJSONArray("hsas_taxtemplate").getJSONObject(0).put("enable", "0");
            s.put("steps", JSON.parseArray("[ { \"operation\": \"save\" } ]"));
        });
        assertTrue(r.logged("notification.success 已保存为默认的正常工资薪金导入导出方案。"));
        assertTrue(r.changes.get(0).contains("\"defaulttemplate\":\"1\",\"enable\":\"1\",\"entryentity\":[],\"id\":32"));
    }

    @Test
    void changingTemplateTypeResetsSceneFields() {
        // Template type "1" clears taxcategory, sets headerrownumber to "0" and limits scenetype
        // to "3" and "4".
        Scenario.Result r = ScenarioFiles.run("p08/TaxImportExportTemplateBaseInfoEdit", "[ { \"set\": { \"field\": \"templatetype\", \"value\": \"1\" } } ]");
        DynamicObject data = r.view.getModel().getDataEntity();
        assertEquals(null, data.get("taxcategory"));
        assertEquals("0", data.getString("headerrownumber"));
        assertTrue(r.logged("comboItems scenetype [\"3\",\"4\"]"));
    }

    @Test
    void fixedRowsCannotBeDeletedAndPickedItemsFillTheRow() {
        Scenario.Result r = ScenarioFiles.run("p08/TaxImportExportTemplateEntryEntityEdit");
        assertTrue(r.logged("notification.error 不允许删除数据导出的必须字段。"));
        // Salary items already on the template are passed to the picker so it can leave them out.
        assertTrue(r.logged("\"selectedSalaryItemIds\":\"[4100000001]\""));
        // Row 5 is the first row after the five fixed ones, and the picked item 4100000002 fills
        // its salary item and export name.
        DynamicObject row = r.view.getModel().getEntryEntity("entryentity").get(5);
        assertEquals(4100000002L, row.getLong("salaryitem.id"));
        assertEquals("奖金", row.getString("exportfield"));
    }

    @Test
    void fieldPickerOffersUnselectedItemsAndReturnsTicked() {
        Scenario.Result r = ScenarioFiles.run("p08/TaxImportExportTemplateFieldSelectorEdit");
        assertTrue(r.logged("notification.tip 请选择一行。"));
        // Only ticked rows come back, each with its name, salary item id and number.
        assertTrue(r.logged("returnData [{\"fieldname\":\"奖金\",\"salaryItemId\":4100000002,\"salaryItemNumber\":\"SI002\"}]"));
    }

    @Test
    void uploadedHeaderBecomesEntryRowsMatchedToItemsAndFields() {
        Scenario.Result r = ScenarioFiles.run("p08/TaxImportExportTemplateUploadFileEdit");
        // A wrong file is refused with an error; the rows checked below come from a valid header.
        assertTrue(r.logged("notification.error 请上传正确的模板"));
        List<String> titles = entry(r, "exportfield");
        assertEquals(List.of("工号", "姓名", "证件类型", "证件号码", "所得项目"), titles.subList(0, 5));
        // The five fixed titles lead, followed by the three header columns, for eight rows in all.
        assertTrue(titles.containsAll(List.of("基本工资", "性别", "补贴")) && titles.size() == 8);
        DynamicObject basic = r.view.getModel().getEntryEntity("entryentity").get(titles.indexOf("基本工资"));
        assertEquals(4100000001L, basic.getLong("salaryitem.id"));
        // A header column matching a salary item gets that item and is marked must-input; a column
        // matching an employee field, such as gender, gets that field path.
        assertTrue(basic.getBoolean("ismustinput"));
        assertEquals("employee.gender", entry(r, "field").get(titles.indexOf("性别")));
    }

    @Test
    void viewNamesRowsAndLocksFixedFields() {
        Scenario.Result r = ScenarioFiles.run("p08/TaxImportExportTemplateViewEdit");
        assertEquals("基本工资", entry(r, "fieldname").get(5));
        // Row 4, the last fixed row, has its five fields locked while row 5 is not, and save is
        // hidden.
        assertTrue(r.logged("enable field,fieldname,remark,isexport,ismustinput row 4 false"));
        assertFalse(r.logged("row 5 false"));
        assertTrue(r.logged("visible bar_save false"));
    }

    @Test
    void listShowsSceneNamesAndCopiesOneRow() {
        Scenario.Result r = ScenarioFiles.run("p08/TaxImportExportTemplateListPlugin");
        assertTrue(r.logged("notification.tip 请选中一行再进行操作。"));
        assertTrue(r.logged("showForm hsas_taxtemplateview {\"pkId\":31"));
        // Copying row 31 opens the view with the name suffixed "（1）".
        assertEquals("工资导出（1）", Host.latest("hsas_taxtemplateview").getModel().getDataEntity().getString("name"));
        List<String> scenes = ((kd.bos.mvc.list.ListView) r.view).getRows().stream().map(d -> d.getString("scenesearch"))
            .collect(Collectors.toList());
        // scenesearch shows the scene name of each row in list order.
        assertEquals(List.of("正常工资薪金", "个税人员报送"), scenes);
    }
}
