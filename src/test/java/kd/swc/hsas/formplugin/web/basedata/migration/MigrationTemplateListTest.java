/*
 * Tests template export from the list. Only id and itemid are selected, and each exported entry is
 * filled with its item's number, name and type.
 */
package kd.swc.hsas.formplugin.web.basedata.migration;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.host.Scenario;
import kd.bos.host.ScenarioFiles;

class MigrationTemplateListTest {
    @Test
    void exportedEntriesGetTheNumberAndNameOfTheirItemType() {
        Scenario.Result r = ScenarioFiles.run("p04/MigrationTemplateList");
        assertTrue(r.logged("export: selectFields id,itemid"));
        assertTrue(r.logged("{\"fixedfield\":901,\"id\":11,\"itemname\":\"工号\",\"itemnumber\":\"empnumber\",\"itemtype\":\"0\"}"));
        assertTrue(r.logged("\"id\":12,\"itemname\":\"基本工资\",\"itemnumber\":\"SI001\""));
        assertTrue(r.logged("\"id\":21,\"itemname\":\"加班时长\",\"itemnumber\":\"BI001\""));
        // An entry of type 9 gets an empty number and name instead of an item's values.
        assertTrue(r.logged("{\"id\":22,\"itemname\":\"\",\"itemnumber\":\"\",\"itemtype\":\"9\"}"));
    }
}
