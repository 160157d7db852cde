package kd.swc.hsas.formplugin.web.file;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.exception.KDBizException;
import kd.bos.host.Scenario;

class SalaryFilePagesTest {
    @Test
    void empPosOrgRelHistoryListOpensEarlierVersions() {
        Scenario.Result r = P09Scenarios.run("SalaryFileEmpPosOrgRelViewNewHisList");
        assertTrue(r.logged("hsas_empposorgrelhis[list]: rows [6]"));
    }

    @Test
    void stdListEditOpensStandardsOfFileAndOnlyViewHidesModify() {
        Scenario.Result r = P09Scenarios.run("SalaryFileStdListTplPlugin");
        assertTrue(r.logged("visible advconbaritemapmodify true"));
        assertTrue(r.logged("showForm bos_list {\"billFormId\":\"hsas_salarystd_file\",\"filters\":\"[salaryfile = 1]\""));
        JSONObject sc = P09Scenarios.load("SalaryFileStdListTplPlugin");
        sc.getJSONObject("params").put("isOnlyView", "true");
        assertTrue(Scenario.run(sc).logged("visible advconbaritemapmodify false"));
    }

    @Test
    void relatedPageOpensOnlyWithViewRight() {
        Scenario.Result r = P09Scenarios.run("SalaryFileRelatePageRightDynamicPlugin");
        assertTrue(r.logged("showForm hsas_paysetting"));
        assertTrue(r.logged("showForm hsas_personsidebarview"));
        JSONObject sc = P09Scenarios.load("SalaryFileRelatePageRightDynamicPlugin");
        sc.put("deny", Arrays.asList("hsas_person/47150e89000000ac"));
        assertThrows(KDBizException.class, () -> Scenario.run(sc));
    }

    @Test
    void historyBlockListKeepsGrantedGroupsAndClearsOrgDefault() {
        Scenario.Result r = P09Scenarios.run("SalaryFileHisBlockAdminOrgList");
        assertTrue(r.logged("filterDefault salaryfile.org.name [\"\"]"));
        assertTrue(r.logged("hsas_salaryfilehisblock[list]: rows [1]"));
        assertTrue(r.logged("filterF7 salaryfile.empgroup.name [id in [91]]"));
    }
}
