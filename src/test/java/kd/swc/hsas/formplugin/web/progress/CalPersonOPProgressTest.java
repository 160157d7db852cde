/*
 * Runs the calculation progress form against a scripted background task T1 and checks what it
 * shows, what it returns and what it does to the task on a timer tick or a click. The last two
 * tests go through the task click handler instead. That handler opens the result form or the
 * progress form depending on whether the task has ended.
 */
package kd.swc.hsas.formplugin.web.progress;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.host.Scenario;

class CalPersonOPProgressTest {
    /**
     * Wraps a task JSON and a list of steps into a scenario for the progress form, always with
     * task id T1 and the same operation name.
     */
    private static String progress(String task, String step) {
        return "{ \"form\": \"hsas_calpersonopprogress\", \"params\": { \"taskId\": \"T1\", \"opName\": \"核算\" },"
            + " \"bgTasks\": { \"T1\": " + task + " }, \"steps\": [ " + step + " ] }";
    }

    @Test
    void finishedTaskClosesAndReturnsResult() {
        Scenario.Result r = Scenario.run(progress(
            "{ \"end\": true, \"status\": \"COMPLETED\", \"customData\": { \"total\": 4, \"finish\": 4 } }", "{ \"tick\": 1 }"));
        assertTrue(r.logged("text lblprogress 核算分批处理中，已完成 4/4张"));
        assertTrue(r.logged("returnData {\"opName\":\"核算\",\"success\":true,\"taskId\":\"T1\"}"));
        assertTrue(r.logged("task T1: end COMPLETED"));
    }

    @Test
    void runningTaskStaysOpenAndGoesToBackgroundOnClose() {
        // With 37 of 150 done the bar shows 24, since 37 × 100 / 150 is 24.67 and the shown value
        // drops the fraction.
        Scenario.Result r = Scenario.run(progress(
            "{ \"end\": false, \"customData\": { \"total\": 150, \"finish\": 37 } }", "{ \"tick\": 1 }, { \"click\": \"tobackground\" }"));
        assertTrue(r.logged("progress progressbarap 24"));
        assertTrue(r.logged("task T1: background"));
        // Sending the task to the background hands no data back to the caller.
        assertFalse(r.logged("returnData"));
    }

    @Test
    void cancelReturnsPartialCounts() {
        Scenario.Result r = Scenario.run(progress(
            "{ \"end\": false, \"customData\": { \"total\": 10, \"finish\": 6, \"fail\": 1 } }", "{ \"click\": \"cancelop\" }"));
        assertTrue(r.logged("\"cancelled\":true"));
        assertTrue(r.logged("\"finish\":6"));
    }

    @Test
    void taskClickShowsResultOfEndedTask() {
        // failDetailJson is itself a JSON string, so its quotes are escaped twice: once for the
        // scenario JSON and once for Java.
        Scenario.Result r = Scenario.run("{ \"taskClick\": \"kd.swc.hsas.formplugin.web.progress.CalPersonOPTaskClick\","
            + " \"taskId\": \"T1\", \"params\": { \"opName\": \"核算\" }, \"bgTasks\": { \"T1\": { \"end\": true, \"customData\":"
            + " { \"total\": 3, \"success\": 2, \"fail\": 1, \"failDetailJson\":"
            + " \"[{\\\"personId\\\":7,\\\"personName\\\":\\\"张三\\\",\\\"fileNumber\\\":\\\"F007\\\",\\\"errorMsg\\\":\\\"缺少\\\"}]\" } } } }");
        assertTrue(r.logged("showForm bos_operationresult"));
        assertTrue(r.logged("核算完成，共 3 条。成功 2 条，失败 1 条。"));
        // Each failure is listed as the person name, then the file number in full-width brackets,
        // then the error message.
        assertTrue(r.logged("张三（F007）：缺少"));
        assertTrue(r.logged("task T1: end success"));
    }

    @Test
    void taskClickOpensProgressWhileRunning() {
        Scenario.Result r = Scenario.run("{ \"taskClick\": \"kd.swc.hsas.formplugin.web.progress.CalPersonOPTaskClick\","
            + " \"taskId\": \"T1\", \"params\": { \"opName\": \"核算\" }, \"bgTasks\": { \"T1\": { \"end\": false } } }");
        assertTrue(r.logged("showForm hsas_calpersonopprogress {\"showType\":\"Modal\",\"params\":{\"opName\":\"核算\",\"taskId\":\"T1\"}}"));
    }
}
