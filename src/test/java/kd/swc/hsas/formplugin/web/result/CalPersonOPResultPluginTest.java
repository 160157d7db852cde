/*
 * Opens the calculation result form for background task T1 and checks the counts and messages it
 * builds from the task's custom data. It also checks when the more button leads to failure
 * details.
 */
package kd.swc.hsas.formplugin.web.result;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.host.Scenario;

class CalPersonOPResultPluginTest {
    @Test
    void showsCountsAndOpensFailureDetails() {
        Scenario.Result r = Scenario.run("{ \"form\": \"hsas_calpersonopresult\", \"params\": { \"taskId\": \"T1\", \"opName\": \"核算\" },"
            + " \"bgTasks\": { \"T1\": { \"end\": true, \"customData\": { \"total\": 10, \"fail\": 1, \"failDetailJson\":"
            + " \"[{\\\"personId\\\":-1,\\\"errorMsg\\\":\\\"超时\\\"}]\" } } }, \"steps\": [ { \"click\": \"btnmore\" } ] }");
        assertTrue(r.logged("text ftitle 核算结果"));
        // No success count is given, so it is derived as total minus fail: 10 − 1 = 9.
        assertTrue(r.logged("成功 9 条，失败 1 条。"));
        assertTrue(r.logged("showForm ide_showoperationresult {\"showType\":\"Modal\",\"params\":{\"operateName\":\"核算\"}}"));
        assertTrue(r.view.getPageCache().get("operationresult").contains("超时"));
    }

    @Test
    void errorRunHidesMoreWithoutDetails() {
        Scenario.Result r = Scenario.run("{ \"form\": \"hsas_calpersonopresult\", \"params\": { \"taskId\": \"T1\" },"
            + " \"bgTasks\": { \"T1\": { \"customData\": { \"total\": 5, \"finish\": 2, \"hasError\": true, \"errorMsg\": \"中断\" } } } }");
        // An errored run reports finish over total, 2 of 5, then the error text. It hides the more
        // button because there are no failure details.
        assertTrue(r.logged("操作执行过程中发生异常，已处理 2/5 条。"));
        assertTrue(r.logged("中断"));
        assertTrue(r.logged("visible btnmore false"));
    }
}
