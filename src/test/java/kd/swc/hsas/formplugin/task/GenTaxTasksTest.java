/*
 * Runs the two tax generation background tasks and their click handlers through Scenario.run, then
 * reads the lines they log. Each run places a progress record in the hsas app cache under a key
 * built from task id 11 and uuId u1, and the task reports finish over total as a percent. Only log
 * lines that contain "progress" are compared, so other lines the task writes do not affect the
 * result.
 */
package kd.swc.hsas.formplugin.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.host.Scenario;

class GenTaxTasksTest {
    /**
     * Scenario fragment for the cache; %s takes the JSON of the progress record.
     */
    private static final String CACHE = "\"appCache\": { \"hsas\": { \"cache_gentaxpersonrecord_key_11_u1\": %s } }";

    /**
     * Runs the named class of the task package with schedule task id sch1 and the given progress
     * record.
     */
    private static Scenario.Result run(String task, String progress) {
        return Scenario.run("{ \"task\": \"kd.swc.hsas.formplugin.task." + task + "\", \"taskId\": \"sch1\","
            + " \"params\": { \"taskId\": 11, \"uuId\": \"u1\" }, " + String.format(CACHE, progress) + " }");
    }

    private static List<String> progress(Scenario.Result r) {
        return r.log.stream().filter(l -> l.contains("progress")).collect(Collectors.toList());
    }

    @Test
    void personRecordTaskReportsRoundedPercentUntilStatusEnds() {
        // 2 of 3 is 66.67 percent, reported rounded as 67, and a single report is logged.
        Scenario.Result r = run("GenTaxPersonRecordTask", "{ \"status\": 2, \"total\": 3, \"finish\": 2 }");
        assertEquals(List.of("task sch1: progress 67"), progress(r));
    }

    @Test
    void withholdTaskStopsAtHundred() {
        // 4 of 4 finished gives exactly 100.
        Scenario.Result r = run("GenTaxWithholdDclTask", "{ \"status\": 1, \"total\": 4, \"finish\": 4 }");
        assertEquals(List.of("task sch1: progress 100"), progress(r));
    }

    @Test
    void missingProgressRecordEndsWithoutReport() {
        // With no appCache there is no record, so the task logs done without any progress line.
        Scenario.Result r = Scenario.run("{ \"task\": \"kd.swc.hsas.formplugin.task.GenTaxPersonRecordTask\","
            + " \"params\": { \"taskId\": 11, \"uuId\": \"u1\" } }");
        assertTrue(progress(r).isEmpty());
        assertTrue(r.logged("done"));
    }

    @Test
    void zeroTotalReportsZero() {
        // A total of 0 is reported as progress 0.
        Scenario.Result r = run("GenTaxWithholdDclTask", "{ \"status\": 2, \"total\": 0, \"finish\": 0 }");
        assertEquals(List.of("task sch1: progress 0"), progress(r));
    }

    @Test
    void taskClicksOpenProgressDialogAndReleaseOnEnd() {
        // Click scenario template: the first %s is the click class, and the second is whether
        // background task sch1 has ended; the cached record shows 1 of 3 finished.
        String click = "{ \"taskClick\": \"kd.swc.hsas.formplugin.task.%s\", \"taskId\": \"sch1\", \"appId\": \"hsas\","
            + " \"params\": { \"taskId\": 11, \"uuId\": \"u1\" }, \"bgTasks\": { \"sch1\": { \"end\": %s } },"
            + " \"appCache\": { \"hsas\": { \"cache_gentaxpersonrecord_key_11_u1\": { \"status\": 1, \"total\": 3, \"finish\": 1, \"success\": 1, \"fail\": 0, \"startDate\": \"2024-01-31 10:00:00\" } } } }";
        Scenario.Result person = Scenario.run(String.format(click, "GenTaxPersonRecordTaskClick", "false"));
        // The person record click opens the progress dialog, passes the schedule id as sch_taskid,
        // and logs release with the end flag false.
        assertTrue(person.logged("showForm hsas_addtaxdeclareprogres"));
        assertTrue(person.logged("\"sch_taskid\":\"sch1\""));
        assertTrue(person.logged("release false"));
        Scenario.Result withhold = Scenario.run(String.format(click, "GenTaxWithholdDclTaskClick", "true"));
        // The withhold click passes hsas_taxwithholddcl as its data form and logs release true
        // once the task has ended.
        assertTrue(withhold.logged("\"dataFormId\":\"hsas_taxwithholddcl\""));
        assertTrue(withhold.logged("release true"));
    }
}
