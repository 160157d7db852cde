package kd.swc.hsas.formplugin.web.formula;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import kd.bos.host.Scenario;

class CalPersonF7ListTest {
    @Test
    void hidesPersonsOfTaskTypeTwoAndProcessedStatesByDefault() {
        Scenario.Result r = P12Scenarios.run("CalPersonF7List", P12Scenarios.steps("[]"));
        assertEquals("hsas_calpersonf7[list]: rows [1]", r.log.get(r.log.size() - 1));
    }
}
