/*
 * Checks the default of the modify-time filter on the modification list. When data ids are given,
 * the item column is dropped and modifytime has no default, so both rows show. When they are not
 * given, a last-month default applies and only row 1 stays.
 */
package kd.swc.hsas.formplugin.web.bizdatatpl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalDate;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.host.Host;
import kd.bos.host.Scenario;
import kd.bos.host.ScenarioFiles;
import kd.bos.mvc.list.ListView;

class BizDataUpdateBsedListPluginTest {
    @Test
    void givenDataDropsItemColumnAndTimeDefault() {
        // dated rewrites the rows' modify times before the run, so the result does not depend on
        // the day the test runs.
        Scenario.Result r = ScenarioFiles.run("p13/BizDataUpdateBsedListPlugin", BizDataUpdateBsedListPluginTest::dated);
        assertTrue(r.logged("columns [dataid, oldbsed, newbsed, modifytime]"));
        assertTrue(r.logged("filter modifytime default null"));
        assertTrue(r.logged("rows [1,2]"));
    }

    @Test
    void lastMonthDefaultKeepsRowsModifiedWithinTheMonth() {
        Scenario.Result r = ScenarioFiles.run("p13/BizDataUpdateBsedListPlugin", sc -> {
            dated(sc);
            // Removing dataids switches the page to the last-month default.
            sc.getJSONObject("params").remove("dataids");
        });
        assertTrue(r.logged("filter modifytime default lastmonth"));
        // Row 1, modified one month ago, falls inside the range. Row 2, one day earlier, falls
        // outside it.
        assertTrue(r.logged("rows [1]"));
    }

    /** Row 1 modified one month before today, row 2 the day before that. */
    private static void dated(JSONObject sc) {
        JSONArray rows = sc.getJSONObject("data").getJSONArray("hsas_bizdatamodify_vbsed");
        // The dates follow today. For example, a run on the 15th stores the 15th and the 14th of
        // the previous month.
        LocalDate monthAgo = LocalDate.now().minusMonths(1);
        // toString writes the ISO form yyyy-MM-dd into the scenario row.
        rows.getJSONObject(0).put("modifytime", monthAgo.toString());
        rows.getJSONObject(1).put("modifytime", monthAgo.minusDays(1).toString());
    }
}
