/*
 * Tests the dialog that lists tasks found for a check and lets the user pick a result template.
 * The found tasks fill the exppersonent entry rows. The template picker is filtered by payroll
 * group. Returning a template from the picker makes the dialog return the template id with its
 * person ids, then close.
 */
package kd.swc.hsas.formplugin.web.calplatform;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.host.Scenario;
import kd.bos.host.ScenarioFiles;
import kd.bos.mvc.form.FormView;

class CheckTaskViewPluginTest {
    @Test
    void listsFoundTasksAndReturnsPickedTemplateWithTheirPersons() {
        Scenario.Result r = ScenarioFiles.run("p16/CheckTaskViewPlugin");
        // Two tasks were found, and the second is the supplementary-pay task.
        DynamicObjectCollection rows = r.view.getModel().getEntryEntity("exppersonent");
        assertEquals(2, rows.size());
        assertEquals("三月补发任务", rows.get(1).getString("taskname"));
        assertTrue(r.logged("showForm bos_listf7 {\"billFormId\":\"hsas_calresulttpl\",\"filters\":\"[payrollgroups.fbasedataid_id = 5"));
        // The template picker is the first child view opened by the dialog.
        FormView picker = r.view.getChildren().get(0);
        ListSelectedRowCollection picked = new ListSelectedRowCollection();
        picked.add(new ListSelectedRow(92L));
        // Template 92 is handed back. Closing the picker lets the dialog return tplid 92 and
        // personlist [503].
        picker.returnDataToParent(picked);
        picker.close();
        Map<?, ?> returned = (Map<?, ?>) r.view.getReturnData();
        assertEquals(92L, returned.get("tplid"));
        assertEquals("[503]", JSON.toJSONString(returned.get("personlist")));
        assertTrue(r.view.isClosed());
    }
}
