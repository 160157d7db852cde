/*
 * Covers three small dialogs of the calculation view: the column move dialog, the colour picker
 * and the name list view list. Each test runs a p14 scenario, or the three-colour variant, and
 * checks lines in the log.
 */
package kd.swc.hsas.formplugin.web.calview;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.host.Scenario;
import kd.bos.host.ScenarioFiles;

class CalViewDialogsTest {
    @Test
    void columnMoveRejectsRowsOutsideRangeAndReturnsTheRow() {
        Scenario.Result r = ScenarioFiles.run("p14/CalColumnMovePlugin");
        // A row number outside 1 to 500 raises a range error; the valid row 3 is returned with
        // clickStatus ok.
        assertTrue(r.logged("notification.error 数值范围[1,500]"));
        assertTrue(r.logged("returnData {\"rownumber\":3,\"clickStatus\":\"ok\"}"));
    }

    @Test
    void columnMoveDoesNotOpenWithoutParent() {
        Scenario.Result r = ScenarioFiles.run("p14/CalColumnMovePlugin", sc -> {
            // Without a parent view, the move-to form is cancelled before it opens.
            sc.remove("parent");
            sc.remove("steps");
        });
        assertTrue(r.logged("hsas_calitemmoveto: open.cancelled"));
    }

    @Test
    void colorDialogOffersEnabledColorsAndReturnsTheChosenOne() {
        Scenario.Result r = ScenarioFiles.run("p14/CalSchemeViewColorPlugIn");
        // Only enabled colours become radio options, so 蓝 must not appear at all, and colour 2 is
        // the one returned.
        assertTrue(r.logged("\"name\":\"红\",\"items\":\"1\",\"group\":\"radiogroupfield\""));
        assertTrue(r.logged("\"items\":\"2\",\"group\":\"radiogroupfield\""));
        assertFalse(r.logged("蓝"));
        assertTrue(r.logged("returnData {\"colorId\":\"2\",\"clickStatus\":\"ok\"}"));
        // The vertical margin depends on how many colours are offered: 35px top and bottom in the
        // default scenario, 18px in the three-colour variant.
        assertTrue(r.logged("\"margin\":{\"l\":\"100px\",\"t\":\"35px\",\"b\":\"35px\"}"));
        Scenario.Result three = ScenarioFiles.run("p14/CalSchemeViewColorPlugIn-threecolors");
        assertTrue(three.logged("\"margin\":{\"l\":\"100px\",\"t\":\"18px\",\"b\":\"18px\"}"));
    }

    @Test
    void nameListViewNoticeOnlyWhenTheOperationAsksForIt() {
        Scenario.Result r = ScenarioFiles.run("p14/CalNameListViewList");
        // The field-change message has to be the line directly after the successful submit of id
        // 1. The log ends with the submit of id 2, so no message follows that one.
        assertTrue(r.log.indexOf("hsas_calnamelistview[list]: message 字段配置存在变更，现已同步更新字段选择。")
            == r.log.indexOf("hsas_calnamelistview[list]: operation submit success=true ids=[1]") + 1);
        assertTrue(r.log.get(r.log.size() - 1).contains("ids=[2]"));
    }
}
