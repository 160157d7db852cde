/*
 * Tests the dialog that reads column names from an uploaded Excel file, starting at a given column
 * letter on a given row. The default steps trigger the missing-file and bad-letter tips first,
 * then return the names and close. Variants move the start column past the data or set the row to
 * 0.
 */
package kd.swc.hsas.formplugin.web.basedata.migration;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.host.Scenario;
import kd.bos.host.ScenarioFiles;

class AutoIdentificationFormPluginTest {
    @Test
    void namesOfTheRowFromTheStartColumnAreReturned() {
        Scenario.Result r = ScenarioFiles.run("p04/AutoIdentificationFormPlugin");
        assertTrue(r.logged("notification.tip 请先上传需要识别的Excel文件。"));
        assertTrue(r.logged("notification.tip Excel识别起始列只能填写列字母（如 A、B、AA）。"));
        // From the start column onward the row yields three names, returned as a JSON array.
        assertTrue(r.logged("returnData [\"工号\",\"基本工资\",\"绩效\"]"));
        assertTrue(r.logged("hsas_autoidentification: close"));
    }

    @Test
    void rowOrColumnBeyondTheDataFindsNothing() {
        Scenario.Result r = ScenarioFiles.run("p04/AutoIdentificationFormPlugin", sc -> {
            // The start column is set to AA at step index 4 before anything is removed. Index 3 is
            // removed before index 2 so that index 2 still names the original step.
            sc.getJSONArray("steps").getJSONObject(4).getJSONObject("set").put("value", "AA");
            sc.getJSONArray("steps").remove(3);
            sc.getJSONArray("steps").remove(2);
        });
        assertTrue(r.logged("notification.tip 未在指定行列中识别到任何内容，请检查识别起始列和识别行的配置。"));
        // Setting the row to 0 is rejected, since the row must be greater than 0, and no names
        // come back.
        r = ScenarioFiles.run("p04/AutoIdentificationFormPlugin", sc -> sc.getJSONArray("steps").getJSONObject(5)
            .getJSONObject("set").put("value", 0));
        assertTrue(r.logged("notification.tip Excel识别行必须大于0。"));
        assertFalse(r.logged("returnData"));
    }
}
