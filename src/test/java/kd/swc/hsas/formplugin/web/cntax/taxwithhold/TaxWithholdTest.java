/*
 * Tests the tax withholding declaration list and its export dialog. The list builds one tab per
 * tax category, filters rows by tab, generates declarations after a confirm and opens the export
 * with the generated ids. It shows the zero-declaration button per category, can leave out the
 * income item column, and uses a list grid view. The export dialog needs a template and hands the
 * export to the query list's progress page.
 */
package kd.swc.hsas.formplugin.web.cntax.taxwithhold;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.host.Scenario;
import kd.bos.host.ScenarioFiles;

class TaxWithholdTest {
    @Test
    void tabsByCategoryFilterRowsAndGenerationFollowsConfirm() {
        Scenario.Result r = ScenarioFiles.run("p08/TaxWithholdListPlugin");
        // Tab keys are the category ids, 21 and 22 here.
        assertTrue(r.logged("tabs tabap [\"21:正常工资薪金\",\"22:劳务报酬\"]"));
        assertTrue(r.logged("hsas_taxwithholdquery[list]: rows [113]"));
        assertTrue(r.logged("confirm generateTaxData 正在生成薪资核算任务编码为TASK01、税款所属期为2024-01-01～2024-01-31的个税扣缴申报数据，是否继续？"));
        // Two declarations are inserted, and the export then gets exactly those two ids together
        // with the list sort, category 21 and template 35.
        assertEquals(2, r.changes.stream().filter(c -> c.startsWith("inserted hsas_taxwithholddcl")).count());
        // the query list is a view over the declarations: the export takes the generated ones
        assertTrue(r.logged("showForm hsas_taxwithholdexport {\"showType\":\"Modal\",\"params\":{\"idList\":[1000013,1000015],\"orderBy\":\"employee.empnumber asc,taxunit.name asc\",\"taxCategoryId\":21,\"taxTemplateId\":35}}"));
    }

    @Test
    void zeroDeclarationIsOfferedOnlyForItsCategories() {
        JSONObject s = ScenarioFiles.load("p08/TaxWithholdListPlugin");
        // With the first category's id set to 101001 and included in the ids, the button is shown
        // on the first tab; switching to tab 22 must hide it later in the log.
        s.getJSONObject("data").getJSONArray("hsbs_taxcategory").getJSONObject(0).put("id", 101001);
        s.getJSONObject("params").put("taxCategoryIds",
            kd.bos.portal.util.SerializationUtils.serializeToBase64(new java.util.HashSet<>(java.util.List.of(101001L, 22L))));
        s.put("steps", JSON.parseArray("[ { \"tab\": { \"control\": \"tabap\", \"key\": \"22\" } } ]"));
        Scenario.Result r = Scenario.run(s);
        int shown = r.log.indexOf("hsas_taxwithholdquery[list]: visible genzerotaxdata true");
        assertTrue(shown >= 0);
        assertTrue(r.log.subList(shown, r.log.size()).contains("hsas_taxwithholdquery[list]: visible genzerotaxdata false"));
    }

    @Test
    void incomeItemColumnIsLeftOutWhenTheDeclarationFormAsks() {
        JSONObject s = ScenarioFiles.load("p08/TaxWithholdListPlugin");
        s.put("steps", JSON.parseArray("[]"));
        s.getJSONObject("data").getJSONArray("hsas_taxtemplate").getJSONObject(1).getJSONArray("entryentity")
            .add(JSON.parseObject("{ \"field\": \"taxableitem\", \"exportfield\": \"所得项目\", \"isexport\": true }"));
        // The taxableitem column shows by default; hasTaxAbleItem "1" drops it, leaving
        // payrolltask.name right after the item column.
        assertTrue(Scenario.run(s).logged("4100000001, taxableitem, payrolltask.name]"));
        s.getJSONObject("params").put("hasTaxAbleItem", "1");
        assertTrue(Scenario.run(s).logged("4100000001, payrolltask.name]"));
    }

    @Test
    void exportDialogNeedsATemplate() {
        Scenario.Result r = ScenarioFiles.run("p08/TaxWithholdExportPlugin");
        assertTrue(r.logged("notification.error 请选择个税扣缴申报数据的导出方案。"));
        // Without a template an error shows. With template 35, the progress page opens on the
        // parent query with markComplete false and ids 111 and 112, and then the dialog closes.
        assertTrue(r.logged("hsas_taxwithholdquery: showForm hsas_taxexportprogress {\"showType\":\"Modal\",\"params\":{\"templateId\":35,\"markComplete\":false,\"idList\":[111,112]"));
        assertTrue(r.logged("hsas_taxwithholdexport: close"));
    }

    @Test
    void gridViewControlIsTheListsGridView() {
        JSONObject s = ScenarioFiles.load("p08/TaxWithholdListPlugin");
        s.put("steps", JSON.parseArray("[]"));
        Scenario.Result r = Scenario.run(s);
        assertTrue(r.view.getControl("gridview") instanceof kd.bos.list.ListGridView);
    }
}
