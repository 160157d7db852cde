/*
 * Reuses the import scenario to check validator output. Rows 3 and 4 each log a row error on
 * Sheet1, and row 2 logs none.
 */
package kd.swc.hsas.formplugin.web.bizdata;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.host.Host;
import kd.bos.host.Scenario;
import kd.bos.host.ScenarioFiles;
import kd.bos.mvc.list.ListView;

class BizDataImportHrValidatorHandlerTest {
    @Test
    void mismatchedRowsGetOneErrorEach() {
        Scenario.Result r = ScenarioFiles.run("p13/BizDataHrImportPlugin");
        // Row 3 is refused because the employee number and name do not match each other.
        assertTrue(r.logged("rowError Sheet1 row 3 工号、姓名不匹配，请检查。"));
        assertTrue(r.logged("rowError Sheet1 row 4 业务数据识别号对应数据的业务项目与填写的不匹配，请检查。"));
        // Any log line that contains "row 2" fails the test, so a valid row must produce no error
        // at all.
        assertTrue(r.log.stream().noneMatch(l -> l.contains("row 2")));
    }
}
