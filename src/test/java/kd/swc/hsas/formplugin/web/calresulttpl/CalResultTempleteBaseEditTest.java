/*
 * Exercises the salary result template edit form through p14 scenarios: a new template with preset
 * person fields and picked items, clearing the highlight colour, blocking item addition until the
 * area is set, and a confirmation before another default template is saved for a payroll group.
 * Results are read from the log, from the view model, and from r.changes, where saved and inserted
 * records are recorded.
 */
package kd.swc.hsas.formplugin.web.calresulttpl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;

import kd.bos.host.Scenario;
import kd.bos.host.ScenarioFiles;

class CalResultTempleteBaseEditTest {
    @Test
    void newTemplateGetsPresetPersonFieldsAndPickedItems() {
        Scenario.Result r = ScenarioFiles.run("p14/CalResultTempleteBaseEdit");
        assertTrue(r.logged("visible highlightcolor true"));
        // The item picker opens as a modal and receives the template's areatype 1 and country 0 as
        // params.
        assertTrue(r.logged("showForm hsas_calitemselect {\"showType\":\"Modal\",\"params\":{\"areatype\":\"1\",\"country\":\"0\"}}"));
        // Picked items hang under category nodes. A node id joins the category and the number, as
        // in SL_SL001, and the SP group node carries a _@_ prefix.
        assertTrue(r.logged("tree.addNodes treeviewap [SL[SL_SL001, SL_SL002], _@_SP[SP_SP001]]"));
        String saved = r.changes.get(0);
        // The saved record holds the preset person field 工号 with field number 91_empnumber, plus
        // one result list entry per picked item with its category, name and number.
        assertTrue(saved.contains("\"fieldname\":\"工号\",\"fieldnumber\":\"91_empnumber\""));
        assertTrue(saved.contains("\"resultlist\":[{\"id\":1000004,\"itemcategory\":\"SL\",\"itemname\":\"实发合计\",\"itemnumber\":\"SL002\""));
        assertTrue(saved.contains("\"itemunicodeid\":\"SP_SP001\""));
    }

    @Test
    void addingItemsNeedsTheAreaAndHighlightOffClearsColour() {
        // The steps turn highlighting on, set a red colour, turn highlighting off, then try to add
        // an item. Turning highlighting off must reset highlightcolor to null. The add is
        // cancelled with a tip asking for the country or region first.
        Scenario.Result r = ScenarioFiles.run("p14/CalResultTempleteBaseEdit",
            "[ { \"set\": { \"field\": \"ishighlight\", \"value\": true } }, { \"set\": { \"field\": \"highlightcolor\", \"value\": \"#FF0000\" } },"
                + " { \"set\": { \"field\": \"ishighlight\", \"value\": false } }, { \"operation\": \"resultcontent_additem\" } ]");
        assertTrue(r.logged("notification.tip 请先维护国家/地区。"));
        assertTrue(r.logged("operation resultcontent_additem cancelled"));
        assertEquals(null, r.view.getModel().getValue("highlightcolor"));
    }

    @Test
    void defaultTemplateOfAGroupThatHasOneAsksBeforeSaving() {
        Scenario.Result r = ScenarioFiles.run("p14/CalResultTempleteBaseEdit", sc -> {
            // Template 8 is already the default for payroll group 41. Giving template 9 group 41
            // and isdefault 1 makes its save raise the calresultdefaultsave confirm.
            sc.getJSONObject("data").put("hsas_calresulttpl", JSONArray.parseArray(
                "[ { \"id\": 8, \"number\": \"OLD\", \"isdefault\": \"1\", \"payrollgroups\": [41] },"
                    + " { \"id\": 9, \"number\": \"NEW\", \"org\": 100, \"areatype\": \"1\" } ]"));
            sc.put("pkId", 9);
            sc.put("steps", JSONArray.parseArray("[ { \"set\": { \"field\": \"payrollgroups\", \"value\": [41] } }, { \"set\": { \"field\": \"isdefault\", \"value\": \"1\" } },"
                + " { \"operation\": \"save\" }, { \"confirm\": \"Yes\" } ]"));
        });
        // The first save is cancelled while the confirm is pending. Answering Yes produces exactly
        // one change, and that change stores isdefault 1.
        assertTrue(r.logged("confirm calresultdefaultsave 当前所选薪资核算组部分或全部已存在默认模板"));
        assertTrue(r.logged("operation save cancelled"));
        assertEquals(1, r.changes.size());
        assertTrue(r.changes.get(0).contains("\"isdefault\":\"1\""));
        // New data has the key 0L until it is saved, so a new default template is checked the same way.
        Scenario.Result fresh = ScenarioFiles.run("p14/CalResultTempleteBaseEdit-newdefault");
        assertTrue(fresh.logged("confirm calresultdefaultsave 当前所选薪资核算组部分或全部已存在默认模板"));
        // After the same confirmation, the new default template is inserted with the generated id
        // 1000002.
        assertTrue(fresh.changes.get(0).startsWith("inserted hsas_calresulttpl {\"areatype\":\"1\",\"id\":1000002,\"isdefault\":\"1\""));
    }
}
