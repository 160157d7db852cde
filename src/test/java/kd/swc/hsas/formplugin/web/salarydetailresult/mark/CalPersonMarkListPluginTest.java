/*
 * Runs the calculated-person mark list scenario and checks deleting marks. The default run must
 * log the select-data tip and the delete success message, remove mark 502, shrink mark 501 and
 * empty the grid. A second run that answers No to the confirm must leave the store and the grid
 * untouched.
 */
package kd.swc.hsas.formplugin.web.salarydetailresult.mark;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.host.Scenario;
import kd.bos.host.ScenarioFiles;

class CalPersonMarkListPluginTest {
    @Test
    void deletesSelectedMarksOfThePerson() {
        Scenario.Result r = Scenario.run(ScenarioFiles.load("p15/CalPersonMarkListPlugin"));
        assertTrue(r.logged("notification.tip 请选择要执行的数据。"));
        assertTrue(r.logged("notification.success 删除成功。"));
        // mark 502 held only this person and goes; mark 501 keeps person 102
        assertTrue(r.changes.contains("deleted hsas_calpersonmark {\"id\":502}"));
        // Mark 501 must appear as a change whose marknum is 1 and which no longer holds person
        // 101, so the count follows the one person left.
        assertTrue(r.changes.stream().anyMatch(c -> c.contains("\"id\":501") && c.contains("\"marknum\":1")
            && !c.contains("\"calpersonid\":101")));
        // The grid holds two rows before any delete, as the next test shows, and must end with
        // none.
        assertEquals(0, r.view.getModel().getEntryEntity("marklistentry").size());
    }

    @Test
    void answeringNoKeepsTheMarks() {
        // Only grid row 0 is selected before the delete, so answering No to the confirm must
        // record no change at all and keep both grid rows.
        Scenario.Result r = ScenarioFiles.run("p15/CalPersonMarkListPlugin", "[ { \"selectRows\": { \"grid\": \"marklistentry\", \"rows\": [ 0 ] } },"
            + " { \"operation\": \"donothing_delmark\" }, { \"confirm\": \"No\" } ]");
        assertTrue(r.changes.isEmpty());
        assertEquals(2, r.view.getModel().getEntryEntity("marklistentry").size());
    }
}
