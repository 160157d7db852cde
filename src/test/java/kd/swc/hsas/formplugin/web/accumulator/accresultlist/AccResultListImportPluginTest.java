/*
 * Drives the import dialog of the accumulator result list from the p10 initial-import scenario. It
 * checks the modal opened with the new and override import types, the downloaded Excel template,
 * the operation log and the import log list. The second test renames the first title cell of the
 * uploaded file. It expects the dialog to refuse the file before any row reaches the import.
 */
package kd.swc.hsas.formplugin.web.accumulator.accresultlist;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.cache.CacheFactory;
import kd.bos.host.Scenario;
import kd.bos.host.ScenarioFiles;
import kd.bos.host.Store;
import kd.swc.hsas.formplugin.web.accumulator.P10Scenarios;

class AccResultListImportPluginTest {
    @Test
    void initialTemplateImportAndItsLog() throws Exception {
        Scenario.Result r = ScenarioFiles.run("p10/AccResultImportNewPlugin");
        assertTrue(r.logged("showForm hsas_accresultimport {\"showType\":\"Modal\",\"params\":{\"entityid\":\"hsas_accresultlist\","
            + "\"showImportType\":\"new,override\""));
        // The download URL is the text after "download " in the first matching log line. It is a
        // key into the temporary file cache read below.
        String url = r.log.stream().filter(l -> l.contains(": download ")).findFirst().get().replaceAll(".*download ", "");
        assertTrue(url.contains("数据模板_累加结果初始化数据模板_"));
        try (InputStream in = CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(url);
            XSSFWorkbook wb = new XSSFWorkbook(in)) {
            Sheet sheet = wb.getSheet("entryentity");
            // Row 1 holds a note that result values are rounded to the accumulator's currency or
            // data precision. Row 3 holds the column titles, where a leading asterisk marks a
            // required column.
            assertTrue(sheet.getRow(1).getCell(0).getStringCellValue().contains("累加结果值数据小数位数将按累加器的币种精度或数据精度进行处理"));
            Row titles = sheet.getRow(3);
            // the adjustment columns are left out; instance number is made optional, start date and value required
            assertEquals(16, titles.getLastCellNum());
            assertEquals("*工号", titles.getCell(0).getStringCellValue());
            assertEquals("累加实例号", titles.getCell(5).getStringCellValue());
            assertEquals("*累加开始日期", titles.getCell(6).getStringCellValue());
            assertEquals("*累加结果值", titles.getCell(9).getStringCellValue());
        }
        assertTrue(r.logged("oplog donothing_importdata 文件上传成功"));
        // The first import log records the three data rows of the uploaded file.
        assertEquals(3, Store.load("bos_importlog").get(0).getInt("total"));
        // The log list is filtered to bill numbers starting with IMPORT_ACCRESULT_ that were
        // created by user 1.
        assertTrue(r.logged("showForm bos_list {\"billFormId\":\"bos_importlog\",\"filters\":\"[billno like IMPORT_ACCRESULT_% and (creator = 1)]\""));
    }

    @Test
    void fileOfAnotherTemplateIsRefusedBeforeImport() {
        JSONObject sc = ScenarioFiles.load("p10/AccResultImportNewPlugin");
        JSONArray file = sc.getJSONObject("files").getJSONArray("u1");
        // Renaming the job-number title in row 3 means the file no longer matches the template.
        file.getJSONArray(3).set(0, "员工编号");
        Scenario.Result r = Scenario.run(sc);
        assertTrue(r.logged("hsas_accresultimport: notification.error 导入模板格式错误，请下载最新模板。"));
        assertTrue(r.logged("oplog donothing_importdata 上传失败，导入模板格式错误。"));
        // With no importResult line logged, the rows were never handed to the import.
        assertFalse(r.logged("importResult"));
        assertTrue(Store.load("hsas_accresult").isEmpty());
    }
}
