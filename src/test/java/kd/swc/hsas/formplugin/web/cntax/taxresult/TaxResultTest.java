/*
 * Tests the tax result pages. The dynamic list builds one tab per tax group and one column per
 * template field. It deletes only after the confirm dialog and, when that dialog returns delother
 * "1", also removes other unused results. The edit page allows changes only to unused results,
 * checks numeric input and returns to view mode after a save. The use-log page lists uses newest
 * first and needs a field parameter, and the delete confirm returns the user's choice.
 */
package kd.swc.hsas.formplugin.web.cntax.taxresult;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.exception.KDBizException;
import kd.bos.host.Scenario;
import kd.bos.host.ScenarioFiles;
import kd.bos.mvc.list.ListView;

class TaxResultTest {
    @Test
    void listTabsByGroupShowsFieldValuesAndDeletesOnlyAfterConfirm() {
        Scenario.Result r = ScenarioFiles.run("p08/TaxResultDynFiledList");
        // Each tab is logged as group id and name, here for group 11.
        assertTrue(r.logged("tabs tabap [\"11:综合所得\"]"));
        // The last column is named by template field id 131, and row values are read back under
        // that same key.
        assertTrue(r.logged("columns [employee.empnumber, employee.name, taxcategory.name, belongperiod, usestatus, 131]"));
        assertEquals(2, r.log.stream().filter(l -> l.contains("showForm hsas_deltaxresultconfirm")).count());
        // The confirm opens twice, yet only result 121 is deleted.
        assertEquals(List.of("deleted hsas_taxresult {\"id\":121}"), r.changes);
        assertEquals("200.00", ((ListView) r.view).getRows().get(0).getString("131"));
    }

    @Test
    void deleteWithOtherDataAlsoRemovesTheUnusedResultsOfTheUnitAndPeriod() {
        Scenario.Result r = ScenarioFiles.run("p08/TaxResultDynFiledList", s -> {
            // Results 123 and 124 are unused and share unit 81 but differ in period. Only 123 must
            // be deleted beside 121, so the period has to match as well.
            s.getJSONObject("data").getJSONArray("hsas_taxresult").add(JSON.parseObject("{ \"id\": 123, \"taxunit\": 81, \"belongperiod\": \"2024-01\", \"usestatus\": false }"));
            s.getJSONObject("data").getJSONArray("hsas_taxresult").add(JSON.parseObject("{ \"id\": 124, \"taxunit\": 81, \"belongperiod\": \"2024-02\", \"usestatus\": false }"));
            // The child closing with delother "1" stands for the user choosing to delete the other
            // data too.
            s.put("steps", JSON.parseArray("[ { \"select\": [121] }, { \"operation\": \"donothing_delete\" }, { \"closeChild\": { \"returnData\": { \"delother\": \"1\" } } } ]"));
        });
        assertEquals(List.of("deleted hsas_taxresult {\"id\":121}", "deleted hsas_taxresult {\"id\":123}"), r.changes);
    }

    @Test
    void anotherTabBuildsItsListWithItsOwnFieldColumns() {
        JSONObject s = ScenarioFiles.load("p08/TaxResultDynFiledList");
        JSONObject data = s.getJSONObject("data");
        data.getJSONArray("hsbs_taxgroup").add(JSON.parseObject("{ \"id\": 12, \"name\": \"分类所得\" }"));
        data.getJSONArray("hsbs_taxcategory").add(JSON.parseObject("{ \"id\": 22, \"number\": \"C02\", \"taxgroup\": 12 }"));
        data.getJSONArray("hsbs_trdtaxfield").add(JSON.parseObject("{ \"id\": 132, \"enable\": \"1\", \"taxcategory\": 22, \"datatype\": 1020 }"));
        data.getJSONArray("hsas_taxtemplate").add(JSON.parseObject("{ \"id\": 37, \"scenetype\": \"3\", \"taxgroup\": 12, \"enable\": \"1\","
            + " \"status\": \"C\", \"defaulttemplate\": \"1\", \"entryentity\": [ { \"trdtaxfield\": 132 } ] }"));
        // The category ids reach the page as a Base64-serialized set, so the new category 22 must
        // be added there as well as in the data.
        s.getJSONObject("params").put("taxCategoryIds",
            kd.bos.portal.util.SerializationUtils.serializeToBase64(new java.util.HashSet<>(List.of(21L, 22L))));
        s.put("steps", JSON.parseArray("[ { \"tab\": { \"control\": \"tabap\", \"key\": \"12\" } } ]"));
        // the tab's new bill list builds its columns again, from the tab's template
        List<String> columns = Scenario.run(s).log.stream().filter(l -> l.contains(": columns")).collect(Collectors.toList());
        // The first columns log ends with field 131 and the last with field 132. This shows that
        // switching tabs rebuilt the columns from the new group's default template 37.
        assertTrue(columns.get(0).endsWith("usestatus, 131]") && columns.get(columns.size() - 1).endsWith("usestatus, 132]"));
    }

    @Test
    void switchingSchemeFromTheTabListRefreshesIt() {
        Scenario.Result r = ScenarioFiles.run("p08/TaxResultDynFiledList", "[ { \"click\": \"switchsch\" }, { \"closeChild\": { \"returnData\": 36 } } ]");
        // The scheme form gets scenetype "3" and the current tab's group 11; returning 36
        // refreshes the list.
        assertTrue(r.logged("showForm hsas_taxinexscheme {\"showType\":\"Modal\",\"params\":{\"scenetype\":\"3\",\"taxgroup\":\"11\"}}"));
        assertTrue(r.logged("operation refresh success=true"));
    }

    @Test
    void unusedResultIsEditedAndFormattedByItsField() {
        Scenario.Result r = ScenarioFiles.run("p08/TaxResultEditPlugin");
        assertTrue(r.logged("enable value row 0 true"));
        // The saved value is stored as the formatted text "123.46".
        assertTrue(r.changes.get(0).contains("\"value\":\"123.46\""));
        // The save refreshes the page, which binds again and comes back in view mode.
        int refreshed = r.log.indexOf("hsas_taxresult: refresh");
        // The three log lines starting two places after the refresh show save hidden, modify shown
        // and the value locked again.
        assertEquals(List.of("hsas_taxresult: visible save false", "hsas_taxresult: visible modify true",
            "hsas_taxresult: enable value row 0 false"), r.log.subList(refreshed + 2, refreshed + 5));
        // The use-log form is opened with the row's employee, unit, category, period and field.
        assertTrue(r.logged("showForm hsas_viewtaxresultuselog {\"showType\":\"Modal\",\"params\":{\"employee\":61,\"taxunit\":81,\"taxcategory\":21,\"belongperiod\":\"2024-01\",\"trdtaxfield\":131}}"));
    }

    @Test
    void usedResultRefusesEditsAndTextInNumericFieldIsRejected() {
        JSONObject s = ScenarioFiles.load("p08/TaxResultEditPlugin");
        s.put("pkId", 122);
        s.put("steps", JSON.parseArray("[ { \"operation\": \"modify\" } ]"));
        Scenario.Result used = Scenario.run(s);
        // Result 122 is used, so modify is refused; 121 accepts the edit but rejects "abc" with a
        // message naming the field.
        assertTrue(used.logged("notification.tip 只能修改使用状态为“未使用”的数据。"));
        s.put("pkId", 121);
        s.put("steps", JSON.parseArray("[ { \"set\": { \"field\": \"value\", \"value\": \"abc\", \"row\": 0 } } ]"));
        Scenario.Result text = Scenario.run(s);
        assertTrue(text.logged("notification.error “累计收入”请输入数值。"));
    }

    @Test
    void useLogListsEveryUseNewestFirst() {
        Scenario.Result r = ScenarioFiles.run("p08/TaxResultViewUseLogPlugin");
        List<String> uses = r.view.getModel().getEntryEntity("entryentity").stream().map(e -> e.getString("usevalue"))
            .collect(Collectors.toList());
        assertEquals(List.of("20.00", "100.00"), uses);
        JSONObject s = ScenarioFiles.load("p08/TaxResultViewUseLogPlugin");
        s.getJSONObject("params").remove("trdtaxfield");
        // Without trdtaxfield, the page throws KDBizException while it opens.
        assertThrows(KDBizException.class, () -> Scenario.run(s));
    }

    @Test
    void deleteConfirmReturnsTheChoice() {
        Scenario.Result r = ScenarioFiles.run("p08/TaxResultDelConfirmPlugin");
        assertTrue(r.logged("hsas_deltaxresultconfirm: returnData {\"delother\":\"1\"}"));
        JSONObject s = ScenarioFiles.load("p08/TaxResultDelConfirmPlugin");
        s.put("steps", JSON.parseArray("[ { \"click\": \"btncancel\" } ]"));
        assertTrue(Scenario.run(s).logged("returnData {\"cancel\":\"1\"}"));
        // Each Scenario.run replays the scenario from the start, so the two runs check the cancel
        // result and the absent delother separately.
        assertFalse(Scenario.run(s).logged("delother"));
    }
}
