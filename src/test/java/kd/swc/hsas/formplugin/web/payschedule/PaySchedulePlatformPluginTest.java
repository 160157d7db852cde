package kd.swc.hsas.formplugin.web.payschedule;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.host.Scenario;
import kd.swc.hsas.formplugin.web.ScenarioFile;

class PaySchedulePlatformPluginTest {
    @Test
    void embedsSalaryCalendarOnOpen() {
        Scenario.Result r = ScenarioFile.run("PaySchedulePlatformPlugin");
        assertTrue(r.logged("showForm hsas_salarycalendar {\"showType\":\"InContainer\"}"));
        assertEquals("calendarflex", r.view.getChildren().get(0).getFormShowParameter().getOpenStyle().getTargetKey());
    }
}
