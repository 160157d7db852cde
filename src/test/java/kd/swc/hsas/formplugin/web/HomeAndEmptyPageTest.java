/*
 * Runs the home grid container and the default empty page through Scenario.run, using optional
 * "deny" entries to withhold permissions, and checks the logged layout, text, notification and
 * refresh lines. HOME and EMPTY are format templates: their %s slots take a deny clause or an
 * empty string, and for EMPTY also the status of the stored salary file. The last test opens the
 * salary file list by itself and checks which columns are marked fixed.
 */
package kd.swc.hsas.formplugin.web;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.host.Scenario;

class HomeAndEmptyPageTest {
    /**
     * Scheme 10 of user 1 lays out cards 501 and 502, and card 501 is a custom card bound to form
     * hsas_payschplatform.
     */
    private static final String HOME = "{ \"form\": \"hsas_apphomegridcontainer\", %s \"data\": { \"portal_scheme\": [ { \"id\": 10,"
        + " \"user\": 1, \"schemetype\": \"1\", \"ismultiorg\": \"0\", \"layout\": \"[{\\\"i\\\":501},{\\\"i\\\":502}]\" } ],"
        + " \"portal_cardconfig\": [ { \"scheme\": 10, \"cardid\": 501, \"config\":"
        + " \"{\\\"cardType\\\":\\\"bos_card_custom\\\",\\\"cardformnum\\\":\\\"hsas_payschplatform\\\"}\" } ] } }";

    @Test
    void homeDropsPayScheduleCardWithoutPermission() {
        // Denying that permission on hsas_payschplatform removes card 501, leaving only 502 in the
        // layout.
        Scenario.Result r = Scenario.run(String.format(HOME, "\"deny\": [\"hsas_payschplatform/47150e89000000ac\"],"));
        assertTrue(r.logged("layout [{\"i\":502}]"));
    }

    @Test
    void homeKeepsLayoutWithPermission() {
        Scenario.Result r = Scenario.run(String.format(HOME, ""));
        assertTrue(r.logged("layout [{\"i\":501},{\"i\":502}]"));
    }

    /**
     * The params pass status A while the stored file takes its status from the second %s; the
     * single step clicks newlabel.
     */
    private static final String EMPTY = "{ \"form\": \"hsas_defaultemptypage\", \"parent\": \"hsas_salaryfiledetail\","
        + " \"params\": { \"salaryfileId\": \"1\", \"status\": \"A\", \"pageNumber\": \"hsas_salaryfile\","
        + " \"emptyPageShowMessage\": \"暂无\" }, %s \"data\": { \"hsas_salaryfile\": [ { \"id\": 1, \"status\": \"%s\" } ] },"
        + " \"steps\": [ { \"click\": \"newlabel\" } ] }";

    @Test
    void emptyPageReportsMissingAddPermission() {
        // The stored status A matches the passed one, so the click reaches the add check: the
        // denied permission logs an error, and the label shows the configured message.
        Scenario.Result r = Scenario.run(String.format(EMPTY, "\"deny\": [\"hsas_salaryfile/47156aff000000ac\"],", "A"));
        assertTrue(r.logged("text cardname 暂无"));
        assertTrue(r.logged("notification.error 您没有“薪资档案”的“新增”权限。"));
    }

    @Test
    void emptyPageRefreshesParentOnceFileStatusMoved() {
        // The stored status C differs from the A passed in, so the click refreshes the parent
        // detail page instead.
        Scenario.Result r = Scenario.run(String.format(EMPTY, "", "C"));
        assertTrue(r.logged("hsas_salaryfiledetail: operation refresh"));
    }

    @Test
    void fixedColumnsFollowBillForm() {
        // In a plain list the first three columns are fixed, and opened as a lookUp list none of
        // them are.
        Scenario.Result r = Scenario.run("{ \"list\": \"hsas_salaryfile\" }");
        assertTrue(r.logged("columns [employee.person.name(fixed), employee.empnumber(fixed), number(fixed), name, status]"));
        Scenario.Result lookUp = Scenario.run("{ \"list\": \"hsas_salaryfile\", \"lookUp\": true }");
        assertTrue(lookUp.logged("columns [employee.person.name, employee.empnumber, number, name, status]"));
    }
}
