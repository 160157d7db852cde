/*
 * Checks the record list. Item values bi05 and bi06 fill the first row, and reject and abandon
 * each go through a confirm payload with their counts. The calculation relation list opens
 * filtered by data ids 801 and 802. A second, night-shift scenario checks the values shown on row
 * 712.
 */
package kd.swc.hsas.formplugin.web.bizdata.transversetable;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.host.Host;
import kd.bos.host.Scenario;
import kd.bos.host.ScenarioFiles;
import kd.bos.mvc.list.ListView;

class BizDataRecordListPluginTest {
    @Test
    void itemValuesFillRowsAndOperationsAskFirst() {
        Scenario.Result r = ScenarioFiles.run("p13/BizDataRecordListPlugin");
        // Host.latest returns the list view opened last, which is the one the rows are read from.
        ListView list = (ListView) Host.latest("hsas_bizdatarecord");
        // compareTo ignores scale, so a stored 7.50 would match 7.5 as well.
        assertEquals(0, new java.math.BigDecimal("7.5").compareTo(list.getRows().get(0).getBigDecimal("bi05")));
        assertEquals("周末", list.getRows().get(0).getString("bi06"));
        assertTrue(r.logged("\"rejectCount\":1,\"totalCount\":2,\"operate\":\"reject\""));
        // Here both selected rows can be abandoned, while only one row could be rejected above.
        assertTrue(r.logged("\"abandonCount\":2,\"totalCount\":2,\"hpdiCount\":1,\"operate\":\"abandon\""));
        assertTrue(r.logged("\"billFormId\":\"hsas_calnonbizdatarel\",\"filters\":\"[bizdataid in [801, 802]]\""));
        // shown checks what row 712 displays, with bi16, bi17 and usagecount as text.
        assertTrue(ScenarioFiles.run("p13/BizDataRecordListPlugin-nightshift").shown(
            "hsas_bizdatarecord[list]: row 712 {\"bi16\":\"480.5\",\"bi17\":\"大夜\",\"usagecount\":\"1\"}"));
    }
}
