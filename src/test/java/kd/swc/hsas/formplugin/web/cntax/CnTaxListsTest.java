/*
 * Tests p08 tax lists. The employee tax list shows credential type names and opens a row's tax
 * form, a search on that name is checked against nationality-aware results, and the declaration
 * form loads a person list followed by a withholding tab. rowsFound runs the scenario without
 * steps, then opens a new list through Host.open with one QFilter and returns the primary keys it
 * finds.
 */
package kd.swc.hsas.formplugin.web.cntax;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.host.Host;
import kd.bos.host.Scenario;
import kd.bos.host.ScenarioFiles;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;

class CnTaxListsTest {
    @Test
    void employeeTaxListNamesCredentialTypesAndOpensOneRow() {
        Scenario.Result r = ScenarioFiles.run("p08/EmployeeTaxCNListPlugin");
        // The names are read from the credential type name column, one per row, in list order.
        List<String> names = ((ListView) r.view).getRows().stream().map(d -> d.getString("hrpi_percre.credentialstype.name"))
            .collect(Collectors.toList());
        assertEquals(List.of("居民身份证", "港澳居民居住证"), names);
        assertTrue(r.logged("notification.tip 请选择数据。"));
        // Opening row 152 shows hsas_employeetaxcn_ly in a new main tab, with pageCustomParam
        // marking that the change comes from this list.
        assertTrue(r.logged("showForm hsas_employeetaxcn_ly {\"pkId\":152,\"showType\":\"MainNewTabPage\",\"params\":{\"pageCustomParam\":\"modifyFromCurrListPage\"}}"));
        // The filter combines employee 62 with tax unit 81.
        assertTrue(r.logged("\"filters\":\"[employee.id = 62 and (taxunit.id = 81)]\""));
    }

    /** A search on the derived name becomes credential type and nationality conditions. */
    private static List<Object> rowsFound(String cp, Object value) {
        JSONObject s = ScenarioFiles.load("p08/EmployeeTaxCNListPlugin");
        s.remove("steps");
        // The result of this run is discarded; only the list opened through Host.open below is
        // read.
        Scenario.run(s);
        ListShowParameter p = new ListShowParameter();
        p.setBillFormId("hsas_employeetaxcnlist");
        List<QFilter> filters = new ArrayList<>();
        // The condition is placed on the name column with the operator as given, so the list
        // plugin has to turn it into matching rows.
        filters.add(new QFilter("hrpi_percre.credentialstype.name", cp, value));
        p.getListFilterParameter().setQFilters(filters);
        return ((ListView) Host.open(p)).getRows().stream().map(d -> d.getPkValue()).collect(Collectors.toList());
    }

    @Test
    void nameSearchFollowsTheNationalityRule() {
        // Both employees hold credential type 171; nationality 182 has its own record, so the nationwide name
        // matches only the other employee, and a negative search keeps the nationality-specific one.
        assertEquals(List.of(151L), rowsFound("=", "居民身份证"));
        // A like pattern on 港澳% matches the other credential name and finds employee 152.
        assertEquals(List.of(152L), rowsFound("like", "港澳%"));
        assertEquals(List.of(152L), rowsFound("!=", "居民身份证"));
        // A name that no credential type has returns an empty list, not all rows.
        assertEquals(List.of(), rowsFound("=", "护照"));
    }

    @Test
    void declarationFormLoadsPersonListThenWithholdingTab() {
        Scenario.Result r = ScenarioFiles.run("p08/TaxDeclareListPlugin");
        // The person list opens in a container with task 52 as a string and isTaxDirect false,
        // before the withholding tab is shown.
        assertTrue(r.logged("showForm hsbp_standardlist_tab {\"billFormId\":\"hsas_taxpersonrecordquery\",\"showType\":\"InContainer\",\"params\":{\"calTaskId\":\"52\",\"isTaxDirect\":false}}"));
        assertTrue(r.logged("showForm hsas_templatetablist_tax {\"billFormId\":\"hsas_taxwithholdquery\""));
        assertTrue(r.logged("hsas_taxwithholdquery[list]: rows [111,112]"));
        // Host.latest returns the most recent hsas_taxwithholdquery list. Its billlistap control
        // must be a TaxCommonDynamicBillList, and column 4100000001 of its first row must read
        // 8000.
        ListView withhold = (ListView) Host.latest("hsas_taxwithholdquery");
        assertTrue(withhold.getControl("billlistap") instanceof TaxCommonDynamicBillList);
        assertEquals("8000", withhold.getRows().get(0).getString("4100000001"));
    }
}
