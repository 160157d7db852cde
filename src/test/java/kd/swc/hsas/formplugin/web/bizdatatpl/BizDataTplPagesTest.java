/*
 * Checks that the template list shows rows 1 and 2 and that three pages open with the expected
 * plugin first.
 */
package kd.swc.hsas.formplugin.web.bizdatatpl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.host.Host;
import kd.bos.host.Scenario;
import kd.bos.host.ScenarioFiles;
import kd.bos.mvc.list.ListView;

class BizDataTplPagesTest {
    @Test
    void templatePagesOpenWithTheirPlugins() {
        assertTrue(ScenarioFiles.run("p13/BizDataTplPages").logged("hsas_bizdatatpl[list]: rows [1,2]"));
        // The inline scenario names only the form. get(0) is the first plugin attached to that
        // page.
        assertTrue(Scenario.run("{ \"form\": \"hsas_bizdatarejectfail\" }").view.getPlugins().get(0) instanceof BizDataRejectFailPlugin);
        assertTrue(Scenario.run("{ \"list\": \"hsas_bizdatatranspayrollgrp\" }").view.getPlugins().get(0) instanceof BizDataTransPayRollGrpPlugin);
        // List pages are named under "list" and forms under "form".
        assertTrue(Scenario.run("{ \"list\": \"hsas_recurbizdataauditconfirm\" }").view.getPlugins().get(0) instanceof RecurBizDataAuditConfirmPlugin);
    }
}
