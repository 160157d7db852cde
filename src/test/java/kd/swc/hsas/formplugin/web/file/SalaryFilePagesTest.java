/*
 * Exercises salary file pages through stored p09 scenarios: history lists, the standard list
 * template, the related-page launcher, the detail view and an embedded sub-page. Several tests
 * load a scenario as a JSONObject and change it before running, either by flipping a parameter or
 * by adding a deny list of permission entries. That way one stored scenario covers both the
 * allowed path and the refused path.
 */
package kd.swc.hsas.formplugin.web.file;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.host.Scenario;
import kd.bos.host.ScenarioFiles;

class SalaryFilePagesTest {
    @Test
    void empPosOrgRelHistoryListOpensEarlierVersions() {
        Scenario.Result r = ScenarioFiles.run("p09/SalaryFileEmpPosOrgRelViewNewHisList");
        assertTrue(r.logged("hsas_empposorgrelhis[list]: rows [6]"));
    }

    @Test
    void stdListEditOpensStandardsOfFileAndOnlyViewHidesModify() {
        Scenario.Result r = ScenarioFiles.run("p09/SalaryFileStdListTplPlugin");
        // With the stored parameters the modify button is visible. Setting isOnlyView to the
        // string true in params hides it.
        assertTrue(r.logged("visible advconbaritemapmodify true"));
        assertTrue(r.logged("showForm bos_list {\"billFormId\":\"hsas_salarystd_file\",\"filters\":\"[salaryfile = 1]\""));
        JSONObject sc = ScenarioFiles.load("p09/SalaryFileStdListTplPlugin");
        sc.getJSONObject("params").put("isOnlyView", "true");
        assertTrue(Scenario.run(sc).logged("visible advconbaritemapmodify false"));
    }

    @Test
    void relatedPageOpensOnlyWithViewRight() {
        Scenario.Result r = ScenarioFiles.run("p09/SalaryFileRelatePageRightDynamicPlugin");
        assertTrue(r.logged("showForm hsas_paysetting"));
        assertTrue(r.logged("showForm hsas_personsidebarview"));
        // The -denied variant holds a refused click followed by another click; its log is checked
        // by exact line position below.
        Scenario.Result denied = ScenarioFiles.run("p09/SalaryFileRelatePageRightDynamicPlugin-denied");
        // The refused click shows its message and the page stays: the next click still opens its page.
        assertTrue(denied.log.indexOf("hsas_salaryfilerelatepage: error 无“查看”的操作权限，请联系管理员。") + 1
            == denied.log.indexOf("hsas_salaryfilerelatepage: showForm hsas_paysetting {\"showType\":\"MainNewTabPage\","
                + "\"params\":{\"salaryfileId\":\"89\",\"currentRelatePage\":\"hsas_paysetting\"}}"));
    }

    @Test
    void historyBlockListKeepsGrantedGroupsAndClearsOrgDefault() {
        Scenario.Result r = ScenarioFiles.run("p09/SalaryFileHisBlockAdminOrgList");
        // The org-name filter default is logged as cleared, only row 1 passes the list, and the
        // group picker is limited to group 91.
        assertTrue(r.logged("filter salaryfile.org.name default [\"\"]"));
        assertTrue(r.logged("hsas_salaryfilehisblock[list]: rows [1]"));
        assertTrue(r.logged("filterF7 salaryfile.empgroup.name [id in [91]]"));
    }

    @Test
    void detailSubmitsEmbeddedFileAndOpensEmployee() {
        Scenario.Result r = ScenarioFiles.run("p09/SalaryFileDetailViewPlugin");
        assertTrue(r.logged("visible bar_submit true"));
        assertTrue(r.logged("anchors [薪资档案, 发放设置, 停缓发]"));
        assertTrue(r.logged("hsas_salaryfile: operation submit success=true ids=[1]"));
        // The update is compared as one exact string, so the set and order of fields must match,
        // with status now B.
        assertTrue(r.changes.contains("updated hsas_salaryfile {\"employee\":11,\"id\":1,\"number\":\"F001\",\"sourcevid\":1,\"status\":\"B\"}"));
        assertTrue(r.logged("showForm hsbs_employee {\"pkId\":11"));
    }

    @Test
    void detailSubmitNeedsRight() {
        JSONObject sc = ScenarioFiles.load("p09/SalaryFileDetailViewPlugin");
        // Denying one permission entry on hsas_salaryfile makes submit fail with an error and
        // leaves no changes.
        sc.put("deny", Arrays.asList("hsas_salaryfile/804f6478000000ac"));
        Scenario.Result denied = Scenario.run(sc);
        assertTrue(denied.logged("notification.error 无“提交”的操作权限"));
        assertTrue(denied.changes.isEmpty());
    }

    @Test
    void cancelledSubPageBecomesEmptyPage() {
        Scenario.Result r = ScenarioFiles.run("p09/SalaryFileNewCommonSetFileIdEdit");
        assertTrue(r.logged("text cardname 暂无停缓发，可点击“新增”进行维护。"));
        assertTrue(r.logged("hsas_salaryfilenewcommon: close"));
        // After the sub-page closes, its page id must no longer appear in the cached pageids
        // value.
        assertFalse(r.view.getPageCache().get("pageids").contains("hsas_salaryfilenewcommon"));
    }
}
