/*
 * Checks that the calculation person picker lists permitted persons 1 and 2, reports the task
 * names of selected rows on row click, and keeps the id-to-task-name map in the page cache.
 */
package kd.swc.hsas.formplugin.web.onhold;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.host.Scenario;
import kd.bos.host.ScenarioFiles;

class OnHoldCalPersonF7ListTest {
    @Test
    void listsPermittedPersonsAndLabelsRowsWithTaskName() {
        Scenario.Result r = ScenarioFiles.run("p16/OnHoldCalPersonF7List");
        assertTrue(r.logged("hsas_calperson[list]: rows [1,2]"));
        assertTrue(r.logged("rowClick [\"三月工资核算任务\"]"));
        assertTrue(r.logged("rowClick [\"三月工资核算任务\",\"四月工资核算任务\"]"));
        assertTrue(r.view.getPageCache().get("queryResultMap").contains("\"2\":\"四月工资核算任务\""));
    }
}
