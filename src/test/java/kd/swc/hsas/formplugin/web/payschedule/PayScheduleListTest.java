/*
 * Runs the stored pay schedule list scenario and checks how schedules are flagged, filtered and
 * reopened, using its log and the rows of the resulting list view. The second test reuses the
 * scenario with its own steps. It then acts on the view again after the run has ended.
 */
package kd.swc.hsas.formplugin.web.payschedule;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;

import org.junit.jupiter.api.Test;

import kd.bos.host.Host;
import kd.bos.host.Scenario;
import kd.bos.host.ScenarioFiles;
import kd.bos.host.Store;
import kd.bos.mvc.list.ListView;

class PayScheduleListTest {
    /**
     * Schedules 21 and 23 get the overdue mark and 22 does not, and the list rows carry status 0
     * and 2 in that order.
     */
    @Test
    void marksOverdueReopensCustomScheduleAndListsCreatedBatch() {
        Scenario.Result r = ScenarioFiles.run("p16/PayScheduleList");
        assertTrue(r.logged("cell overdue 21 逾"));
        assertFalse(r.logged("cell overdue 22"));
        assertTrue(r.logged("cell overdue 23 逾"));
        assertEquals("0", ((ListView) r.view).getRows().get(0).getString("schedulestatus"));
        assertEquals("2", ((ListView) r.view).getRows().get(1).getString("schedulestatus"));
        assertTrue(r.logged("filterColumn payrollgrp.name [org.id in [100]]"));
        assertTrue(r.logged("showForm hsas_payschcusnewsch {\"showType\":\"Modal\",\"params\":{\"data\":"));
        assertTrue(r.logged("showForm bos_list {\"billFormId\":\"hsas_payschedule\",\"filters\":\"[generatebatch = B20240301]\""));
        assertTrue(r.logged("notification.success 操作成功。"));
    }

    @Test
    void deletedOrTemplateScheduleLinksAreNotReopened() {
        Scenario.Result r = ScenarioFiles.run("p16/PayScheduleList", "[ { \"hyperlink\": { \"field\": \"number\", \"row\": 1 } },"
            + " { \"filterF7\": \"calperiodtype.name\" } ]");
        assertFalse(r.logged("showForm hsas_payschcusnewsch"));
        assertTrue(r.logged("filterF7 calperiodtype.name [createorg.id in [100]]"));
        // Removing id 21 after the run means the later click on row 0 is expected to meet a record
        // that no longer exists.
        Store.deleteIds("hsas_payschedule", Collections.singletonList(21L));
        ((ListView) r.view).hyperLink("number", 0);
        // The click happens outside the scenario run, so its message is read from the host log
        // rather than from the result.
        assertTrue(Host.log().contains("hsas_payschedule[list]: notification.error 该数据已被删除。"));
    }
}
