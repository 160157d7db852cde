/*
 * Tests the dialog that imports result-cover data from an uploaded workbook. The default scenario
 * first presses OK with no file, then uploads a file that passes the checks. The dialog then hands
 * the list an import-and-calculate action and creates a progress record. Other runs feed malformed
 * templates, remove the import right, or download a template built from cached person selections.
 */
package kd.swc.hsas.formplugin.web.calpersonlist;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.host.Scenario;
import kd.bos.host.ScenarioFiles;

class CalResultCoverImportViewPluginTest {

    @Test
    void checkedFileGoesBackToTheListWithItsPostAction() {
        Scenario.Result r = ScenarioFiles.run("p06/CalResultCoverImportViewPlugin");
        // Pressing OK before any upload gives the no-file error.
        assertTrue(r.logged("notification.error 请上传数据文件后操作。"));
        assertTrue(r.logged("visible flexpanelap17 true"));
        assertTrue(r.logged("hsas_calperson: notification.tip 开始导入数据并进行计算，请稍后刷新页面查看数据。"));
        // The data handed back carries the post action, the uploaded URL u1 and cover type 2.
        assertTrue(r.logged("\"postAction\":\"IMPORT_AND_CALCULATE\",\"url\":\"u1\",\"coverType\":\"2\",\"isOk\":true}"));
        // The progress record is created for task 11 with a total of 2 rows.
        assertTrue(r.logged("create 结果覆盖数据导入-一月工资 {\"traceId\":\"trace1\",\"coverType\":\"2\",\"progressType\":\"22\",\"total\":2,\"taskId\":11}"));
    }

    @Test
    void templateErrorsStopTheImport() {
        JSONObject sc = ScenarioFiles.load("p06/CalResultCoverImportViewPlugin");
        // Each fake file is a list of sheet rows: a first row, then field keys, then captions,
        // then data. "bad" uses the keys number and name, unlike the filenumber, name and
        // empnumber header of the other two. "dup" repeats SI001. "empty" has no data row after
        // its captions.
        sc.put("files", JSONObject.parseObject("{ \"bad\": [ [\"x\"], [\"number\", \"name\"], [\"编号\", \"姓名\"], [\"F001\"] ],"
            + " \"dup\": [ [\"x\"], [\"filenumber\", \"name\", \"empnumber\", \"SI001\", \"SI001\"], [\"档案编号\", \"姓名\", \"工号\", \"基本工资\", \"基本工资\"], [\"F001\"] ],"
            + " \"empty\": [ [\"x\"], [\"filenumber\", \"name\", \"empnumber\", \"SI001\"], [\"档案编号\", \"姓名\", \"工号\", \"基本工资\"] ] }"));
        // For each file the steps upload it and press OK. A final reset and OK then checks that
        // the cleared upload gives the no-file error again.
        StringBuilder steps = new StringBuilder("[");
        for (String url : new String[] {"bad", "dup", "empty"}) {
            steps.append("{ \"upload\": { \"control\": \"btnupload\", \"files\": [ { \"uid\": \"1\", \"name\": \"a.xlsx\", \"url\": \"")
                .append(url).append("\" } ] } }, { \"click\": \"btnok\" },");
        }
        sc.put("steps", JSONArray.parseArray(steps.append("{ \"click\": \"btnresetfile\" }, { \"click\": \"btnok\" } ]").toString()));
        Scenario.Result r = Scenario.run(sc);
        assertTrue(r.logged("导入模板有误，请按照下载的模板填写并导入。"));
        assertTrue(r.logged("导入模板存在重复的薪酬项目，请检查后重新填写。"));
        assertTrue(r.logged("模板数据为空，请检查后重新填写。"));
        assertTrue(r.logged("notification.error 请上传数据文件后操作。"));
        // No returnData means every one of the three uploads was rejected.
        assertFalse(r.logged("returnData"));
    }

    @Test
    void withoutImportRightNothingIsDone() {
        JSONObject sc = ScenarioFiles.load("p06/CalResultCoverImportViewPlugin");
        // Removing this hsas_calperson permission entry blocks the import with a permission
        // message.
        sc.put("deny", JSONArray.parseArray("[\"hsas_calperson/4730fc9f000003ae\"]"));
        Scenario.Result r = Scenario.run(sc);
        assertTrue(r.logged("无“核算名单”的“导入”权限，请联系管理员。"));
        assertFalse(r.logged("returnData"));
    }

    @Test
    void downloadedTemplateHoldsTheRuleItemsAndThePersonsChosen() {
        JSONObject sc = ScenarioFiles.load("p06/CalResultCoverImportViewPlugin");
        // Seeds the app cache region of task 11 with the person ids chosen on page calpersonpage1.
        // The template download builds its rows from these ids.
        sc.put("appCache", JSONObject.parseObject("{ \"calResultCover_11\": { \"resultCoverImportKey_11_calpersonpage1\": [5000000001] } }"));
        // A single calperson row with calstatus "4" belongs to task 11.
        sc.getJSONObject("data").put("hsas_calperson", JSONArray.parseArray("[ { \"id\": 5000000001, \"caltask\": 11,"
            + " \"calstatus\": \"4\", \"filenumber\": \"F001\", \"name\": \"张三\", \"empnumber\": \"E001\" } ]"));
        sc.put("steps", JSONArray.parseArray("[ { \"click\": \"btndownloadhasitem\" } ]"));
        Scenario.Result r = Scenario.run(sc);
        assertTrue(r.logged("download tempfile/download.do?configKey=1&name=resultcover_T001.xlsx"));
        assertTrue(r.logged("oplog btndownloadhasitem 下载导入模板 操作成功。"));
    }
}
