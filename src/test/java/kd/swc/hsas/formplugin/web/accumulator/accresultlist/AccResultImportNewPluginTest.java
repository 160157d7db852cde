/*
 * Exercises the initial-data import of accumulator results through the shared p10 scenario. It
 * first runs the scenario as recorded, then with a stored result, calculation details or extra
 * file rows seeded in. Each variant edits the loaded scenario JSON, either before Scenario.run or
 * in the ScenarioFiles.run callback, then inspects hsas_accresult in the Store.
 */
package kd.swc.hsas.formplugin.web.accumulator.accresultlist;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Scenario;
import kd.bos.host.ScenarioFiles;
import kd.bos.host.Store;
import kd.swc.hsas.formplugin.web.accumulator.P10Scenarios;

class AccResultImportNewPluginTest {
    @Test
    void validRowIsInsertedRoundedAndOthersReported() {
        Scenario.Result r = ScenarioFiles.run("p10/AccResultImportNewPlugin");
        // Row 6 is refused because the accumulator's dimension is per global employee. Row 7
        // collects three errors at once, so checking a row goes on after its first failure.
        assertTrue(r.logged("importResult {\"total\":3,\"failed\":2,\"errors\":{6:[\"不允许对“累加维度”为“按全球员工累计”的累加器进行“添加/更新”初始化数据。\"],"
            + "7:[\"累加器维度为薪资档案时，请填写“薪资档案编号”。\",\"“累加开始日期”请与累加器的“开始月/开始日/开始日期”保持一致。\",\"请录入数值格式的“累加结果值”。\"]}}"));
        List<DynamicObject> results = Store.load("hsas_accresult");
        assertEquals(1, results.size());
        // assertEquals on BigDecimal also compares scale, so the value must be stored as exactly
        // 1234.57 with two places.
        assertEquals(new BigDecimal("1234.57"), results.get(0).getBigDecimal("resultvalue"));
        // The instance number is 1 even though it is optional in the template.
        assertEquals(1, results.get(0).getInt("instancenum"));
        assertTrue(Store.rows("hsas_salarycalmutex").isEmpty());
    }

    @Test
    void storedResultIsOverwrittenUnlessCalculatedOrDuplicatedInTheFile() {
        JSONObject sc = ScenarioFiles.load("p10/AccResultImportNewPlugin");
        // Seeds result 7 for accumulator 5 and the same employee, person and salary file, with
        // value 10 and two adjustment rows, so the import meets an existing record.
        sc.getJSONObject("data").put("hsas_accresult", JSONObject.parseArray("[{\"id\":7,\"acc\":5,\"employee\":61,\"globalperson\":71,"
            + "\"salaryfile\":81,\"resultvalue\":10,\"instancenum\":1,\"adjustentry\":[{\"adjustamount\":10},{\"adjustamount\":5}]}]"));
        Scenario.Result r = Scenario.run(sc);
        DynamicObject stored = Store.find("hsas_accresult", 7L);
        assertEquals(new BigDecimal("1234.57"), stored.getBigDecimal("resultvalue"));
        // Overwriting replaces the two seeded adjustment rows with a single one.
        assertEquals(1, stored.getDynamicObjectCollection("adjustentry").size());

        sc = ScenarioFiles.load("p10/AccResultImportNewPlugin");
        sc.getJSONObject("data").put("hsas_accresult", JSONObject.parseArray("[{\"id\":7,\"acc\":5,\"employee\":61,\"globalperson\":71,"
            + "\"salaryfile\":81,\"resultvalue\":10,\"instancenum\":1}]"));
        // An accumulation detail row that points at result 7 gives it a calculation record.
        sc.getJSONObject("data").put("hsas_accdetails", JSONObject.parseArray("[{\"accresult\":7,\"calpersonid\":301}]"));
        JSONArray file = sc.getJSONObject("files").getJSONArray("u1");
        // Appends file row 4 a second time, so the same person and accumulator appear twice in the
        // file.
        file.add(file.getJSONArray(4));
        r = Scenario.run(sc);
        assertTrue(r.logged("当前人员和累加器在文件中存在2条重复的数据，请重新检查再导入数据。"));
        // The seeded value 10 is kept, so neither the calculated result nor the duplicated row
        // overwrites it.
        assertEquals(new BigDecimal("10"), Store.find("hsas_accresult", 7L).getBigDecimal("resultvalue"));
    }

    @Test
    void rowsThatDifferOnlyInSubDimensionAreBothImported() {
        ScenarioFiles.run("p10/AccResultImportNewPlugin", sc -> {
            sc.getJSONObject("data").getJSONArray("hsas_accumulator").getJSONObject(0)
                .put("accdimitementry", JSONArray.parseArray("[{\"seq\":1}]"));
            JSONArray file = sc.getJSONObject("files").getJSONArray("u1");
            // Going through JSON text makes an independent copy, so setting column 10 on one row
            // leaves the other unchanged, unlike the shared reference appended in the previous
            // test.
            JSONArray other = JSONArray.parseArray(file.getJSONArray(4).toJSONString());
            file.getJSONArray(4).set(10, "A");
            other.set(10, "B");
            file.add(other);
        });
        assertEquals(2, Store.load("hsas_accresult").size());
    }
}
