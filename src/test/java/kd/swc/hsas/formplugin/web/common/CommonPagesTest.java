/*
 * Drives three forms through the Scenario host with inline JSON scenarios and checks the log lines
 * each run records. The forms are a delete-confirm dialog opened from a parent, and the
 * history-version view of the position relation, reached from both its edit form and its list. The
 * shared HIS_DATA fixture holds one business object (boid 5) with current version 5 and earlier
 * version 6, so each history view that opens should list only row 6.
 */
package kd.swc.hsas.formplugin.web.common;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.host.Scenario;

class CommonPagesTest {
    @Test
    void deleteConfirmReturnsConfirmToParent() {
        // The counts are 5 total, 3 succeeded and 2 failed. The selecttips check matches only the
        // text's opening, which carries the total of 5.
        Scenario.Result r = Scenario.run("{ \"form\": \"hsas_commondeleteconfirm\", \"parent\": \"hsas_calrule\","
            + " \"params\": { \"totalnum\": 5, \"successnum\": 3, \"failnum\": 2 }, \"steps\": [ { \"click\": \"confirm\" } ] }");
        assertTrue(r.logged("text selecttips 你已选中5行分录数据，其中："));
        assertTrue(r.logged("returnData {\"confirm\":true}"));
        assertTrue(r.logged("hsas_commondeleteconfirm: close"));
    }

    @Test
    void deleteConfirmWithoutParentDoesNotOpen() {
        // No parent is given, so the open must be cancelled and the tips text never set.
        Scenario.Result r = Scenario.run("{ \"form\": \"hsas_commondeleteconfirm\" }");
        assertTrue(r.logged("open.cancelled"));
        assertFalse(r.logged("selecttips"));
    }

    private static final String HIS_DATA = "\"data\": { \"hsas_empposorgrel\": [ { \"id\": 5, \"boid\": 5, \"iscurrentversion\": true },"
        + " { \"id\": 6, \"boid\": 5, \"iscurrentversion\": false } ] }";

    @Test
    void editOpensEarlierVersionsAfterViewHistory() {
        Scenario.Result r = Scenario.run("{ \"form\": \"hsas_empposorgrel\", \"pkId\": 5, " + HIS_DATA
            + ", \"steps\": [ { \"operation\": \"donothing_viewhis\" } ] }");
        // The history list is filtered on the record's boid with iscurrentversion false, which
        // leaves only row 6 of the fixture.
        assertTrue(r.logged("showForm bos_list {\"billFormId\":\"hsas_empposorgrel\",\"filters\":\"[boid = 5, iscurrentversion = false]\""));
        assertTrue(r.logged("hsas_empposorgrel[list]: rows [6]"));
    }

    @Test
    void listOpensEarlierVersionsOfFocusedRow() {
        // Row 5 is selected before the operation, so the history list opens for the focused row.
        Scenario.Result r = Scenario.run("{ \"list\": \"hsas_empposorgrel\", " + HIS_DATA
            + ", \"steps\": [ { \"select\": [5] }, { \"operation\": \"donothing_viewhis\" } ] }");
        assertTrue(r.logged("\"hisinfolist\":\"hisinfolist\""));
        assertTrue(r.logged("hsas_empposorgrel[list]: rows [6]"));
    }

    @Test
    void listWithoutFocusOpensNothing() {
        // No row is selected, so no form may be shown at all.
        Scenario.Result r = Scenario.run("{ \"list\": \"hsas_empposorgrel\", " + HIS_DATA
            + ", \"steps\": [ { \"operation\": \"donothing_viewhis\" } ] }");
        assertFalse(r.logged("showForm"));
    }
}
