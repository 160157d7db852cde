/*
 * Helper of payroll calculation tasks (hsas_calpayrolltask).
 */
package kd.swc.hsas.business.calpayrolltask;

import java.util.ArrayList;
import java.util.Collections;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

public final class CalPayrollTaskHelper {

    private CalPayrollTaskHelper() {
    }

    /**
     * Opens, in a new tab, the list of the calculation persons (hsas_calperson) of the task, with
     * the task's number in the caption. A task that no longer exists gives an error instead.
     */
    public static void openCalPersonListView(AbstractFormPlugin plugin, Long taskId) {
        DynamicObject task = new SWCDataServiceHelper("hsas_calpayrolltask").queryOne("id,number,name", taskId);
        if (task == null) {
            plugin.getView().showErrorNotification(
                    ResManager.loadKDString("数据已不存在。", "CalPayrollTaskHelper_0", "swc-hsas-business"));
            return;
        }
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId("hsas_calperson");
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        parameter.setCaption(task.getString("number"));
        parameter.setCustomParam("caltaskid", taskId);
        parameter.setListFilterParameter(new ListFilterParameter(
                new ArrayList<>(Collections.singletonList(new QFilter("caltask.id", "=", taskId))), null));
        plugin.getView().showForm(parameter);
    }
}
