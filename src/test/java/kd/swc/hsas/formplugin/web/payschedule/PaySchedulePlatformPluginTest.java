/*
 * Opens the pay schedule platform form from its stored scenario and checks that it embeds the
 * salary calendar in the calendarflex container.
 */
package kd.swc.hsas.formplugin.web.payschedule;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.host.Scenario;
import kd.bos.host.ScenarioFiles;

class PaySchedulePlatformPluginTest {
    @Test
    void embedsSalaryCalendarOnOpen() {
        Scenario.Result r = ScenarioFiles.run("p16/PaySchedulePlatformPlugin");
        assertTrue(r.logged("showForm hsas_salarycalendar {\"showType\":\"InContainer\"}"));
        // The first child view is the embedded calendar, opened into that container.
        assertEquals("calendarflex", r.view.getChildren().get(0).getFormShowParameter().getOpenStyle().getTargetKey());
    }
}
