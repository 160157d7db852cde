/*
 * Tests the migration template editor, whose hsas_migrationtplent entry maps template items to
 * Excel columns. The cells helper reads one field from every entry row in order, so whole columns
 * can be compared as lists. The default scenario adds presets and items, deletes rows, switches
 * type and auto-identifies, then tries to save. Other runs move rows within bounds or cancel a
 * type switch.
 */
package kd.swc.hsas.formplugin.web.basedata.migration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.host.Scenario;
import kd.bos.host.ScenarioFiles;
import kd.bos.host.Store;

class MigrationTemplateEditTest {
    /**
     * Returns the field's value for each entry row, in row order.
     */
    private static List<String> cells(Scenario.Result r, String field) {
        return r.view.getModel().getEntryEntity("hsas_migrationtplent").stream().map(e -> e.getString(field))
            .collect(Collectors.toList());
    }

    @Test
    void presetsItemsDeletesTypeSwitchAndAutoIdentifyEndInATemplateThatAnUnmatchedColumnKeepsFromSaving() {
        Scenario.Result r = ScenarioFiles.run("p04/MigrationTemplateEdit");
        // Adding mappings before an org is chosen gives a tip instead of adding rows.
        assertTrue(r.logged("notification.tip 请先选择算发薪管理组织后，再添加映射关系。"));
        // The item add tried two items: one succeeded and one failed.
        assertTrue(r.logged("params\":{\"totalnum\":2,\"successnum\":1,\"failnum\":1}"));
        assertTrue(r.logged("notification.success 智能识别完成，已追加 2 行。"));
        // The final rows are four matched names plus an empty name for the unmatched column. Match
        // columns are lettered A to E in row order, and only the first two rows are required.
        assertEquals(List.of("工号", "期间名称", "出勤天数", "绩效", ""), cells(r, "itemname"));
        assertEquals(List.of("A", "B", "C", "D", "E"), cells(r, "matchcolumn"));
        assertEquals(List.of("1", "1", "0", "0", "0"), cells(r, "mustinput"));
        assertEquals("历史工号", cells(r, "comment").get(0));
        // The fourth row is bound to salary item 502.
        assertEquals(502L, r.view.getModel().getEntryEntity("hsas_migrationtplent").get(3).getLong("salaryitem.id"));
        // The unmatched column "未知列" leaves the required item name empty: the save is refused and names it.
        assertTrue(r.logged("hsas_migrationtpl: operation save success=false errors=[第5行：请填写“itemname”。]"));
        // The refused save leaves no template stored.
        assertTrue(Store.rows("hsas_migrationtpl").isEmpty());
    }

    @Test
    void requiredFixedFieldsCannotGoAndRowsMoveWithinBounds() {
        // Deleting the selected required first row is refused. Moving the first row up and the
        // last row down each stop with a tip. Moving row 1 up then swaps the rows, which are
        // relettered A and B.
        String steps = "[ { \"set\": { \"field\": \"org\", \"value\": 100 } }, { \"set\": { \"field\": \"writetasktype\", \"value\": \"0\" } },"
            + " { \"selectRows\": { \"entry\": \"hsas_migrationtplent\", \"rows\": [0] } }, { \"operation\": \"donothing_deleteentry\" },"
            + " { \"operation\": \"donothing_moveup\" }, { \"selectRows\": { \"entry\": \"hsas_migrationtplent\", \"rows\": [1] } },"
            + " { \"operation\": \"donothing_movedown\" }, { \"operation\": \"donothing_moveup\" } ]";
        Scenario.Result r = ScenarioFiles.run("p04/MigrationTemplateEdit", steps);
        assertTrue(r.logged("notification.error 所选行的字段为历史数据迁移任务的必填字段，无法删除。"));
        assertTrue(r.logged("notification.tip 选中行包含首行，无法上移。"));
        assertTrue(r.logged("notification.tip 选中行包含末行，无法下移。"));
        assertEquals(List.of("备注", "工号"), cells(r, "itemname"));
        assertEquals(List.of("A", "B"), cells(r, "matchcolumn"));
    }

    @Test
    void cancelledTypeSwitchRestoresTheOldTypeAndItsPresets() {
        // Switching from type 0 to 1 asks for confirmation. Cancelling restores type 0 and its
        // preset rows, and leaves no write_task_type_change entry in the page cache.
        String steps = "[ { \"set\": { \"field\": \"org\", \"value\": 100 } }, { \"set\": { \"field\": \"writetasktype\", \"value\": \"0\" } },"
            + " { \"set\": { \"field\": \"writetasktype\", \"value\": \"1\" } }, { \"confirm\": \"Cancel\" } ]";
        Scenario.Result r = ScenarioFiles.run("p04/MigrationTemplateEdit", steps);
        assertEquals("0", r.view.getModel().getValue("writetasktype"));
        assertEquals(List.of("工号", "备注"), cells(r, "itemname"));
        assertEquals(null, r.view.getPageCache().get("write_task_type_change"));
    }
}
