package kd.swc.hsas.formplugin.web.salaryfile;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.host.Scenario;
import kd.swc.hsas.formplugin.web.file.P09Scenarios;

class SalaryFileListsTest {
    @Test
    void allEmployeesListHidesConfirm() {
        assertTrue(P09Scenarios.run("ViewAllEmpList").logged("visible btnok,hisflexpanelap false"));
    }

    @Test
    void taxFileRelationsHideStoppedAndPreviewLinkedFile() {
        Scenario.Result r = P09Scenarios.run("SalaryTaxFileRelList");
        assertTrue(r.logged("hsas_salarytaxfilerel[list]: rows [41]"));
        assertTrue(r.logged("showForm itc_taxfile {\"pkId\":31,\"showType\":\"Modal\",\"params\":{\"regionId\":1000001,\"source\":0}}"));
    }

    @Test
    void taxFilePreviewNeedsQueryRight() {
        JSONObject sc = P09Scenarios.load("SalaryTaxFileRelList");
        sc.put("deny", Arrays.asList("itc_taxfile/47150e89000000ac"));
        Scenario.Result r = Scenario.run(sc);
        assertTrue(r.logged("您没有“个税档案”的“查询”权限。"));
        assertFalse(r.logged("showForm itc_taxfile"));
    }

    @Test
    void taxFilePreviewNarrowsPickersAndMakesDateMandatory() {
        Scenario.Result r = P09Scenarios.run("SalaryFileAddTaxFileTmpPlugin");
        assertTrue(r.logged("mustInput empdate true"));
        assertTrue(r.logged("showForm bos_list {\"filters\":\"[id in [91]]\""));
    }

    @Test
    void taxFilePreviewNeedsParentPage() {
        JSONObject sc = P09Scenarios.load("SalaryFileAddTaxFileTmpPlugin");
        sc.remove("parent");
        assertTrue(Scenario.run(sc).logged("open.cancelled"));
    }
}
