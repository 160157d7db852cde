/*
 * Checks the import validation of salary result templates by running the p14 scenario, sometimes
 * after editing its rows or permitted orgs, and matching the row errors in the log. Each error is
 * keyed by sheet and Excel row, and its message names that row, the field and the offending code.
 */
package kd.swc.hsas.formplugin.web.calresulttpl;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.host.Scenario;
import kd.bos.host.ScenarioFiles;

class CalResultTemplateImportValidatorTest {
    @Test
    void writesEveryProblemOfEachRowAndPassesTheGoodRow() {
        Scenario.Result r = ScenarioFiles.run("p14/CalResultTemplateImportValidator");
        // Row 2 is valid and must log no rowError. Row 3 fails on an org code and name mismatch,
        // row 4 on a payroll group whose org differs from the template's org, and entry rows 5 and
        // 6 on item checks.
        assertFalse(r.logged("rowError Sheet1 row 2"));
        assertTrue(r.logged("rowError Sheet1 row 3 第3行“算发薪组织”编码与名称不匹配：编码“ORG01”。"));
        assertTrue(r.logged("rowError Sheet1 row 4 第4行“薪资核算组”所属算发薪管理组织与模板的算发薪管理组织不一致。"));
        assertTrue(r.logged("分录第5行“工资”与“SL001”不匹配。"));
        assertTrue(r.logged("分录第6行“薪酬项目”中该“SL009”无对应项目或项目非已审核可用。"));
        // Four errors in three rows means one template row carries both entry problems, so every
        // problem of a row is reported, not just the first.
        assertTrue(r.logged("validated 4 errors in 3 rows"));
    }

    @Test
    void areaTypeAndPermittedOrgsAreChecked() {
        Scenario.Result r = ScenarioFiles.run("p14/CalResultTemplateImportValidator", sc -> {
            // Limiting the permitted orgs to 200 makes the ORG01 row report missing data or no
            // permission. Setting areatype to 指定 must not produce any must-not-be-empty message.
            sc.put("permOrgs", JSONArray.parseArray("[200]"));
            sc.getJSONArray("rows").getJSONObject(1).put("areatype", "指定");
        });
        assertTrue(r.logged("第2行“算发薪组织”数据不存在，或者没有权限：编码“ORG01”。"));
        assertFalse(r.logged("不可为空"));
    }

    @Test
    void unknownOrganizationIsReportedAndTheOtherRowsStillValidated() {
        // The appended template TPL04, with the unknown org ORG09, becomes Excel row 5. Its error
        // must not stop row 3 from being reported.
        Scenario.Result r = ScenarioFiles.run("p14/CalResultTemplateImportValidator", sc -> sc.getJSONArray("rows").add(JSONObject.parseObject(
            "{\"number\": \"TPL04\", \"name\": \"未知组织\", \"org\": {\"number\": \"ORG09\"}, \"areatype\": \"通用\","
            + " \"payrollgroups\": [{\"$basedataFieldKey\": \"payrollgroups.number\", \"number\": \"G01\", \"id\": 41}],"
            + " \"resultlist\": [{\"itemnumber\": \"SL001\", \"itemcategory\": \"薪酬项目\", \"$excelIndex\": 7}]}")));
        assertTrue(r.logged("rowError Sheet1 row 5 第5行“算发薪组织”数据不存在，或者没有权限：编码“ORG09”。"));
        assertTrue(r.logged("rowError Sheet1 row 3 第3行“算发薪组织”编码与名称不匹配：编码“ORG01”。"));
    }
}
