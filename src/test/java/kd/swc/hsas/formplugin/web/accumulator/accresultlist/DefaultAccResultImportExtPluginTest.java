/*
 * Checks that the default import extension's beforeHandleData leaves the event as it was: the same
 * row list instance and the import type "new" come back.
 */
package kd.swc.hsas.formplugin.web.accumulator.accresultlist;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.sdk.swc.hsas.common.events.accresult.BeforeHandleAccResultImportDataEventArgs;

class DefaultAccResultImportExtPluginTest {
    @Test
    void defaultExtensionLeavesRowsAndTypeAsTheyAre() {
        List<Map<Integer, String>> rows = new ArrayList<>();
        BeforeHandleAccResultImportDataEventArgs evt = new BeforeHandleAccResultImportDataEventArgs(this);
        evt.setDataRow(rows);
        evt.setImportType("new");
        new DefaultAccResultImportExtPlugin().beforeHandleData(evt);
        // assertSame rather than assertEquals, because the list must not be swapped even for an
        // equal empty copy.
        assertSame(rows, evt.getDataRow());
        assertEquals("new", evt.getImportType());
    }
}
