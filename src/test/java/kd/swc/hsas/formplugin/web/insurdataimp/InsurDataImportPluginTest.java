/*
 * Checks the insurance data import through scenario files. Rows are matched to employees, enriched
 * with employment, assignment, credential, period and payroll group data, and saved, while bad
 * rows are reported with error codes. The tests cover a horizontal file, a vertical file with one
 * row per insurance type, and a generated file that repeats one item for one employee.
 */
package kd.swc.hsas.formplugin.web.insurdataimp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;

import kd.bos.host.Host;
import kd.bos.host.Scenario;
import kd.bos.host.ScenarioFiles;
import kd.bos.mvc.list.ListView;

class InsurDataImportPluginTest {
    @Test
    void rowsAreMatchedEnrichedAndBadRowsReported() {
        Scenario.Result r = ScenarioFiles.run("p13/InsurDataImportPlugin");
        // Three rows are read and one is saved. The errors logged are a non-numeric item value and
        // an employee that could not be matched.
        assertTrue(r.logged("\"total\":3,\"success\":1"));
        assertTrue(r.logged("INSUR_ITEM_VALUE_INVALID: “养老保险个人缴纳”的值不是数字。"));
        assertTrue(r.logged("EMP_NOT_MATCHED"));
        String saved = r.changes.get(0);
        // The saved bill carries the matched employment relation 61, assignment 71 and credential
        // type 3.
        assertTrue(saved.contains("\"empposorgrel_id\":61") && saved.contains("\"assignment_id\":71") && saved.contains("\"credentialstype_id\":3"));
        assertTrue(saved.contains("\"sinsurperiodnumber\":\"SI202401\"") && saved.contains("\"payrollgroup\":81"));
        // Amount items become entries with storagetype amount and a two-decimal amountvalue, so
        // item 901 holds 190.00.
        assertTrue(saved.contains("{\"amountvalue\":190.00,\"id\":1000006,\"insuranceitem\":901,\"storagetype\":\"amount\"}"));
        // Number items are stored in numvalue instead.
        assertTrue(saved.contains("\"numvalue\":5000"));
    }

    @Test
    void verticalRowsOfOneEmployeeMakeOneBillAndUnknownWelfareTypeFails() {
        Scenario.Result r = ScenarioFiles.run("p13/InsurDataImportVertical");
        // Two rows are read and one is saved. Row 4 fails because its welfare type is not in the
        // type mapping.
        assertTrue(r.logged("\"total\":2,\"success\":1,\"errors\":[\"row 4 welfaretype WELFARE_TYPE_NOT_FOUND: 险种未在险种映射中找到。\"]"));
        // The saved bill holds items 901 and 903, so rows of one employee are merged into one
        // bill.
        assertTrue(r.changes.get(0).contains("\"insuranceitem\":901") && r.changes.get(0).contains("\"insuranceitem\":903"));
    }

    @Test
    void sameItemTwiceInOneBillIsRefused() throws IOException {
        // Writes two rows for the same employee and the same type under target, then points a copy
        // of the vertical scenario at that file.
        java.nio.file.Path csv = Paths.get("target", "insurance_duplicate.csv");
        Files.write(csv, "姓名,证件号码,险种,个人缴纳\n张三,110101199001011234,养老,190\n张三,110101199001011234,养老,10\n".getBytes(StandardCharsets.UTF_8));
        String json = new String(Files.readAllBytes(Paths.get("scenarios/p13/InsurDataImportVertical.json")), StandardCharsets.UTF_8)
            .replace("scenarios/p13/insurance_vertical.csv", "target/insurance_duplicate.csv");
        Scenario.Result r = Scenario.run(json);
        assertTrue(r.logged("DUPLICATE_INSUR_ITEM: 员工已存在同一“社保缴交年月+参保单位+险种项目（养老保险个人缴纳）”的数据，请检查。"));
        // The duplicate item rejects the bill, so nothing is saved.
        assertTrue(r.changes.isEmpty());
    }
}
