// Stand-in for the payroll library's calculation person helper: the app-cache key of a task's add-person progress, and the progress page of adding persons.
package kd.swc.hsbp.business.calperson;

import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;

public final class CalPersonHelper {
    private CalPersonHelper() {
    }

    public static String getAddPersonProgresKey(Long calTaskId) {
        return "addperson_progress_" + calTaskId;
    }

    /** Opens the add-person progress page of the task over the view. */
    public static void showAddPersonProgress(Long calTaskId, String calTaskName, IFormView view, boolean isAuto,
        boolean isRefresh) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("hsas_addpersonprogress");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParam("calTaskId", calTaskId);
        parameter.setCustomParam("calTaskName", calTaskName);
        parameter.setCustomParam("isAuto", isAuto);
        view.showForm(parameter);
    }

    /** The salary file (version) ids of the task's calculation persons. */
    public static java.util.List<Long> getFileIdsByTask(Long calTaskId) {
        java.util.List<Long> ids = new java.util.ArrayList<>();
        for (kd.bos.dataentity.entity.DynamicObject person : kd.bos.host.Store.query("hsas_calperson", "salaryfile.id",
            new kd.bos.orm.query.QFilter[] {new kd.bos.orm.query.QFilter("caltask", "=", calTaskId)}, null, 0)) {
            ids.add(person.getLong("salaryfile.id"));
        }
        return ids;
    }
}
