/*
 * Builds person change log list scenarios inline and checks which rows, columns and picker filters
 * appear with and without org permissions.
 */
package kd.swc.hsas.formplugin.web.personchange;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.host.Scenario;

class PersonChangeLogListPluginTest {
    /**
     * The first %s takes an optional permOrgs clause with its trailing comma, and the second takes
     * the field whose picker is opened. Salary files 1 and 2 sit in orgs 100 and 200, and log rows
     * 31 and 32 point to them.
     */
    private static final String LIST = "{ \"list\": \"hsas_personchangelog\", %s \"data\": {"
        + " \"hsas_salaryfile\": [ { \"id\": 1, \"org\": { \"entity\": \"bos_org\", \"id\": 100 } },"
        + " { \"id\": 2, \"org\": { \"entity\": \"bos_org\", \"id\": 200 } } ],"
        + " \"hsas_personchangelog\": [ { \"id\": 31, \"salaryfile\": 1 }, { \"id\": 32, \"salaryfile\": 2 } ] },"
        + " \"steps\": [ { \"filterF7\": \"%s\" } ] }";

    @Test
    void listShowsOnlyPermittedOrgs() {
        Scenario.Result r = Scenario.run(String.format(LIST, "\"permOrgs\": [100],", "salaryfile.number"));
        assertTrue(r.logged("rows [31]"));
        assertTrue(r.logged("visible source false"));
        assertTrue(r.logged("filterF7 salaryfile.number [iscurrentversion = 1, org.id in [100]]"));
    }

    @Test
    void adjustReasonPickerIsOpenWithAllOrgsAndClosedWithout() {
        Scenario.Result all = Scenario.run(String.format(LIST, "", "salaryadjustrsn.name"));
        assertTrue(all.logged("rows [31,32]"));
        // With no permOrgs key every org is allowed, so the picker gets no filter at all.
        assertTrue(all.logged("filterF7 salaryadjustrsn.name []"));
        Scenario.Result some = Scenario.run(String.format(LIST, "\"permOrgs\": [100],", "salaryadjustrsn.name"));
        assertTrue(some.logged("filterF7 salaryadjustrsn.name [createorg.id in [100]]"));
    }
}
