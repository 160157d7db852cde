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

    /**
     * The salary files a (pre-run) task would pick up: files of the task's payroll group
     * (hsas_salaryfile.payrollgroup) in status "C" that meet the list rule's conditions on the file's
     * own fields (parameters "hsas_salaryfile.<field>"; conditions on other objects are not judged here).
     */
    public static java.util.List<Long> getCouldAddPersonList(kd.swc.hsbp.common.vo.CalPayRollTaskVO task) {
        java.util.List<kd.bos.orm.query.QFilter> filters = new java.util.ArrayList<>();
        filters.add(new kd.bos.orm.query.QFilter("payrollgroup.id", "=", task.getPayrollgroupId()));
        filters.add(new kd.bos.orm.query.QFilter("status", "=", "C"));
        kd.swc.hsbp.common.vo.RuleConditionInfo rule = task.getRuleContent() == null || task.getRuleContent().isEmpty() ? null
            : com.alibaba.fastjson.JSON.parseObject(task.getRuleContent(), kd.swc.hsbp.common.vo.RuleConditionInfo.class);
        kd.bos.orm.query.QFilter ruleFilter = null;
        for (kd.swc.hsbp.common.vo.ConditionInfo c : rule == null ? new java.util.ArrayList<kd.swc.hsbp.common.vo.ConditionInfo>()
            : rule.getConditionList()) {
            if (c.getParam() == null || !c.getParam().startsWith("hsas_salaryfile.")) {
                continue;
            }
            String field = c.getParam().substring("hsas_salaryfile.".length());
            Object value = c.getValue();
            if (c.getOperator().endsWith("in")) {
                value = java.util.Arrays.stream(c.getValue().split(",")).map(Long::valueOf).toArray();
                field = field + ".id";
            }
            kd.bos.orm.query.QFilter f = new kd.bos.orm.query.QFilter(field, c.getOperator(), value);
            if (ruleFilter == null) {
                ruleFilter = f;
            } else if ("or".equals(rule.getConditionExpressType())) {
                ruleFilter.or(f);
            } else {
                ruleFilter.and(f);
            }
        }
        if (ruleFilter != null) {
            filters.add(ruleFilter);
        }
        java.util.List<Long> ids = new java.util.ArrayList<>();
        for (kd.bos.dataentity.entity.DynamicObject file : kd.bos.host.Store.load("hsas_salaryfile",
            filters.toArray(new kd.bos.orm.query.QFilter[0]))) {
            ids.add(file.getLong("id"));
        }
        return ids;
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
