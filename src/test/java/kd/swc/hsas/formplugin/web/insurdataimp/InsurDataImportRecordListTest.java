/*
 * Checks that the import record list runs its viewsource and viewerror operations successfully and
 * that closing the record form is logged.
 */
package kd.swc.hsas.formplugin.web.insurdataimp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.host.Host;
import kd.bos.host.Scenario;
import kd.bos.host.ScenarioFiles;
import kd.bos.mvc.list.ListView;

class InsurDataImportRecordListTest {
    @Test
    void viewOperationsRunAndCloseReachesParent() {
        Scenario.Result r = ScenarioFiles.run("p13/InsurDataImportRecordList");
        assertTrue(r.logged("operation viewsource success=true"));
        assertTrue(r.logged("operation viewerror success=true"));
        assertTrue(r.logged("hsas_insurdataimprecord: close"));
    }
}
