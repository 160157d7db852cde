/*
 * Covers the special additional deduction list and edit pages and the scheme chooser. The list
 * test checks that template salary items become extra "si"-prefixed columns, carried by the
 * plugin's own bill list entity type. The edit tests check the refusal on used records, numeric
 * input handling and how amounts are displayed. The scheme tests check whether a ticked scheme is
 * stored as the user's default.
 */
package kd.swc.hsas.formplugin.web.cntax.taxdeduct;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.list.ListView;
import kd.bos.host.Scenario;
import kd.bos.host.ScenarioFiles;

class TaxDeductTest {
    @Test
    void listShowsTemplateItemColumnsThroughItsOwnBillList() {
        Scenario.Result r = ScenarioFiles.run("p08/TaxDeductListPlugin");
        // After the fixed fields, each template salary item adds one column named "si" plus its
        // id, for example si4100000011.
        assertTrue(r.logged("columns [employee.empnumber, employee.name, crdtype, crdno, taxunit.name, isused, si4100000011, si4100000012]"));
        List<DynamicObject> rows = ((ListView) r.view).getRows();
        assertEquals("1000", rows.get(0).getString("si4100000011"));
        assertEquals("1500", rows.get(0).getString("si4100000012"));
        assertTrue(r.view.getControl("billlistap") instanceof TaxDeductDataEntityTypeBillList);
        // The si columns are checked as properties on the custom bill list's entity type, not only
        // as displayed columns.
        assertTrue(((TaxDeductDataEntityTypeBillList) r.view.getControl("billlistap")).getEntityType().getProperty("si4100000011") != null);
        assertTrue(r.logged("showForm hsas_taxdataimport {\"showType\":\"Modal\",\"params\":{\"sceneType\":\"4\"}}"));
    }

    @Test
    void usedRecordStaysReadOnlyAndEditsMustBeNumbers() {
        Scenario.Result r = ScenarioFiles.run("p08/TaxDeductEdit");
        assertTrue(r.logged("notification.error 数据已被使用，不允许修改。"));
        assertTrue(r.logged("notification.tip 请输入数值。"));
        DynamicObject row = r.view.getModel().getEntryEntity("entryentity").get(0);
        assertEquals("1200.5", row.getString("valueview"));
        // compareTo is used because BigDecimal equals also compares scale, so 1200.5 and 1200.50
        // would not be equal.
        assertEquals(0, new java.math.BigDecimal("1200.5").compareTo(row.getBigDecimal("value")));
        // The use detail form lists use records filtered to deduction record 72.
        assertTrue(r.logged("showForm hsas_taxdeductusedetail {\"billFormId\":\"hsas_taxdatauserecord\",\"filters\":\"[taxdeductid = 72]\""));
    }

    @Test
    void textThatIsNotANumberKeepsTheStoredAmount() {
        Scenario.Result r = ScenarioFiles.run("p08/TaxDeductEdit",
            "[ { \"operation\": \"modify\" }, { \"set\": { \"field\": \"valueview\", \"value\": \"abc\", \"row\": 0 } } ]");
        // Entering "abc" after modify leaves the value at the stored 2000.46 instead of clearing
        // it.
        assertTrue(r.logged("notification.tip 请输入数值。"));
        DynamicObject row = r.view.getModel().getEntryEntity("entryentity").get(0);
        assertEquals(0, new java.math.BigDecimal("2000.46").compareTo(row.getBigDecimal("value")));
    }

    @Test
    void loadedAmountsAreRoundedToCurrencyPrecision() {
        JSONObject s = ScenarioFiles.load("p08/TaxDeductEdit");
        // With no steps, only loading runs; the second run adds a refresh and must show the same
        // two-decimal text.
        s.remove("steps");
        Scenario.Result r = Scenario.run(s);
        assertEquals("2000.46", r.view.getModel().getEntryEntity("entryentity").get(0).getString("valueview"));
        s.put("steps", JSON.parseArray("[ { \"operation\": \"refresh\" } ]"));
        Scenario.Result refreshed = Scenario.run(s);
        assertEquals("2000.46", refreshed.view.getModel().getEntryEntity("entryentity").get(0).getString("valueview"));
    }

    @Test
    void tickedSchemeIsSavedAsTheUsersDefault() {
        Scenario.Result r = ScenarioFiles.run("p08/TaxChangeSchemePlugin");
        // The only change is one user default row, for creator 1, pointing at template 32.
        assertEquals(List.of("inserted hsas_usertaxdfsch {\"creator\":1,\"id\":1000001,\"taxtemplate\":32}"), r.changes);
        assertTrue(r.logged("hsas_taxinexscheme: returnData 32"));
    }

    @Test
    void untickingFallsBackToTheSystemDefault() {
        // Ticking and then unticking row 1 before OK leaves no user default, so the system default
        // 31 is returned and nothing is stored.
        Scenario.Result r = ScenarioFiles.run("p08/TaxChangeSchemePlugin", "[ { \"set\": { \"field\": \"userscheme\", \"value\": true, \"row\": 1 } },"
            + " { \"set\": { \"field\": \"userscheme\", \"value\": false, \"row\": 1 } }, { \"click\": \"btnok\" } ]");
        assertTrue(r.logged("hsas_taxinexscheme: returnData 31"));
        assertTrue(r.changes.isEmpty());
    }
}
