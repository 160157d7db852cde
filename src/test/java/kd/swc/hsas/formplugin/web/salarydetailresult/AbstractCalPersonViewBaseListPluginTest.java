/*
 * Checks the list plugin for calculated persons in three ways. These are how the chosen template
 * reshapes the list control, its entity type and its columns; how the page opens as the salary
 * detail result page; and how its data provider fills item values and totals. All three tests run
 * the same stored scenario, the second with changes made before the run.
 */
package kd.swc.hsas.formplugin.web.salarydetailresult;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityType;
import kd.bos.entity.list.SummaryResult;
import kd.bos.entity.property.AmountProp;
import kd.bos.entity.property.TextProp;
import kd.bos.host.Scenario;
import kd.bos.host.ScenarioFiles;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.ListColumn;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;

class AbstractCalPersonViewBaseListPluginTest {
    /**
     * The plugin under test is the first one attached to the list view.
     */
    private static AbstractCalPersonViewBaseListPlugin plugin(Scenario.Result r) {
        return (AbstractCalPersonViewBaseListPlugin) ((ListView) r.view).getPlugins().get(0);
    }

    @Test
    void reshapesTheListFromTheChosenTemplate() throws IOException {
        Scenario.Result r = Scenario.run(ScenarioFiles.load("p15/AbstractCalPersonViewBaseListPlugin"));
        assertTrue(r.logged("control billlistap SalaryDetailResultEntityTypeBillList"));
        // the export follows the template: its person fields, then its items in template order
        assertEquals("备注", SalaryDetailExportListPluginTest.exported(r).getRow(5).getCell(3).getStringCellValue());

        EntityType type = ((BillList) r.view.getControl("billlistap")).getEntityType();
        assertTrue(type.getProperty("sl001") instanceof AmountProp);
        // The amount column sl001 is bound to the control property 201_c.
        assertEquals("201_c", ((AmountProp) type.getProperty("sl001")).getControlPropName());
        assertTrue(type.getProperty("sl002") instanceof TextProp);

        // Five plain columns c0 to c4 are fed in to see which survive and where the new columns
        // go.
        List<IListColumn> in = new ArrayList<>();
        for (int i = 0; i < 5; i++) {
            in.add(new ListColumn("c" + i));
        }
        List<IListColumn> columns = plugin(r).loadCalResultDetailInfo(in, false, false);
        // Only c0 and c4 are kept. Name, number, the operation columns, the payroll year, the
        // template items in template order (sl002 before sl001) and the currency column are
        // inserted between them.
        assertEquals("[c0, name, empnumber, viewdetailresult, calpersonmark, caltask.payrollyear, sl002, sl001,"
            + " salarydetailcurrency_c, c4]", columns.stream().map(IListColumn::getKey).collect(Collectors.toList()).toString());
        assertEquals(4, columns.stream().filter(IListColumn::isFixed).count());
        // The last two columns, the currency column at index 8 and c4 at index 9, are hidden.
        assertTrue(!((ListColumn) columns.get(9)).isVisible() && !((ListColumn) columns.get(8)).isVisible());
    }

    @Test
    void opensAsTheSalaryDetailPageWithOperationColumns() {
        // The lambda edits the scenario before it runs: another list form, the salary detail page
        // type, rule version 41 on the first payroll task and no steps.
        Scenario.Result r = ScenarioFiles.run("p15/AbstractCalPersonViewBaseListPlugin", sc -> {
            sc.put("listForm", "hsas_calpersonlist");
            sc.getJSONObject("params").put("pageType", "salaryDetailResultPage");
            sc.getJSONObject("data").getJSONArray("hsas_calpayrolltask").getJSONObject(0).put("calrulev", 41);
            sc.remove("steps");
        });
        assertTrue(r.logged("viewdetailresult[donothing_viewcalresultform], calpersonmark[viewcalpersonmark], caltask.payrollyear"));
        // For person 101 the mark operation is present but hidden.
        assertTrue(r.logged("cell calpersonmark 101 [viewcalpersonmark(hidden)]") && r.logged("hsas_calperson[list]: rows [101,102]"));
    }

    @Test
    void providerFillsItemValuesAndTotals() {
        Scenario.Result r = Scenario.run(ScenarioFiles.load("p15/AbstractCalPersonViewBaseListPlugin"));
        AbstractCalPersonViewBaseListPlugin plugin = plugin(r);
        // The provider is an inner class, so it is created on the plugin instance.
        ListDataProvider provider = plugin.new CalDetailResultLoadDataImpl();
        provider.getQueryBuilder().setEntityName("hsas_calperson");
        provider.getQueryBuilder().getFilters().add(new QFilter("caltask.id", "=", 11L));
        DynamicObjectCollection rows = provider.getData(0, 10);
        assertEquals(new BigDecimal("5000.5"), rows.get(0).getBigDecimal("sl001"));
        assertEquals("全勤", rows.get(0).getString("sl002"));
        List<SummaryResult> sums = provider.getSummaryResults();
        // Only the amount item is summed, and the text item sl002 gets no total.
        assertEquals("[sl001=9200.5]", sums.toString());
    }
}
