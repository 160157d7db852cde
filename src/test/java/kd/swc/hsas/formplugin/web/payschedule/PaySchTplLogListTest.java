/*
 * Checks that the template log list shows logs 1 and 2 and opens the schedules of a batch filtered
 * by generatebatch. In the other case the list opens with the filter 1 != 1, which matches no
 * rows.
 */
package kd.swc.hsas.formplugin.web.payschedule;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.host.Scenario;
import kd.bos.host.ScenarioFiles;

class PaySchTplLogListTest {
    @Test
    void listsTemplateLogsAndOpensSchedulesOfTheBatch() {
        Scenario.Result r = ScenarioFiles.run("p16/PaySchTplLogList");
        assertTrue(r.logged("hsas_payschtpllog[list]: rows [1,2]"));
        assertTrue(r.logged("\"billFormId\":\"hsas_payschedule\",\"filters\":\"[generatebatch = B20240301]\""));
        assertTrue(r.logged("\"billFormId\":\"hsas_payschedule\",\"filters\":\"[1 != 1]\""));
    }
}
