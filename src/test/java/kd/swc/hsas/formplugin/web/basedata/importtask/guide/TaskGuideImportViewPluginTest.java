/*
 * Tests the upload dialog that turns an uploaded spreadsheet into temporary-data rows for an
 * import task. The default scenario tries to confirm before uploading, downloads the template,
 * then uploads and confirms. The dialog returns a map with counts and a cache key, and the failure
 * count sits in the app cache under import_cache_ plus that key. Other runs swap in a sheet whose
 * columns don't match the template, or deny the import right.
 */
package kd.swc.hsas.formplugin.web.basedata.importtask.guide;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Host;
import kd.bos.host.Scenario;
import kd.bos.host.ScenarioFiles;
import kd.bos.host.Store;

class TaskGuideImportViewPluginTest {
    @Test
    void uploadedFileBecomesTemporaryDataAndItsCountsGoBack() {
        Scenario.Result r = ScenarioFiles.run("p04/TaskGuideImportViewPlugin");
        assertTrue(r.logged("notification.error 请先上传数据文件后操作。"));
        assertTrue(r.logged("download tempfile/download.do?configKey=1&name=2025年迁移.xlsx"));
        Map<?, ?> back = (Map<?, ?>) r.view.getReturnData();
        // Three data rows were read and two were stored, so the one failure shows up in the cache
        // rather than in the return map.
        assertEquals("3", back.get("totalCount"));
        assertEquals(Boolean.TRUE, back.get("isOk"));
        List<DynamicObject> rows = Store.rows("hsas_temporarydata");
        assertEquals(2, rows.size());
        assertEquals("E003", rows.get(1).getString("empnumber"));
        // Item values live in each stored row's itementry collection, and E003's first item holds
        // 4000 as a string.
        assertEquals("4000", rows.get(1).getDynamicObjectCollection("itementry").get(0).getString("itemvalue"));
        assertEquals("1", Host.appCache("import_cache_" + back.get("cacheKey")).get("failCount"));
    }

    @Test
    void fileNotMatchingTheTemplateIsRefused() {
        // The replacement file has only a work-number column and a base-salary column, which don't
        // match the template, so nothing is returned or stored.
        Scenario.Result r = ScenarioFiles.run("p04/TaskGuideImportViewPlugin", sc -> sc.getJSONObject("files")
            .put("u1", com.alibaba.fastjson.JSON.parseArray("[[\"工号\", \"基本工资\"], [\"E001\", \"5000\"]]")));
        assertTrue(r.logged("notification.error 文件的列与迁移模板不一致，请下载最新模板后导入。"));
        assertFalse(r.logged("returnData"));
        assertTrue(Store.rows("hsas_temporarydata").isEmpty());
    }

    @Test
    void everyButtonNeedsTheImportRight() {
        // With the import right denied, every button stops with the same error: no template
        // download and no stored rows.
        Scenario.Result r = ScenarioFiles.run("p04/TaskGuideImportViewPlugin", sc -> sc.put("deny",
            com.alibaba.fastjson.JSON.parseArray("[\"hsas_importtask/2PAWH9DYXXLZ\"]")));
        assertTrue(r.logged("notification.error 无“导入任务”的“导入”权限，请联系管理员。"));
        assertFalse(r.logged("download"));
        assertTrue(Store.rows("hsas_temporarydata").isEmpty());
    }
}
