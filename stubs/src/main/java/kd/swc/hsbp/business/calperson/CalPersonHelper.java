// Stand-in for the payroll library's calculation person helper: the app-cache keys of a task's person progresses, the progress pages of adding and deleting persons, the person list lock, and gathering the salary files a task may add.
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

    /** App-cache key of the gathering of the salary files that may be added to a task. */
    public static String getPersonProgresKey(Long calTaskId) {
        return "getperson_progress_" + calTaskId;
    }

    public static String getDelPersonProgresKey(Long calTaskId) {
        return "delperson_progress_" + calTaskId;
    }

    public static String getRefreshPersonProgresKey(Long calTaskId) {
        return "refreshperson_progress_" + calTaskId;
    }

    /** App-cache key of a period comparison, from the key its service handed out. */
    public static String getCalPersonDiffProgresKey(String progressKey) {
        return "calpersondiff_progress_" + progressKey;
    }

    /** Locks the task's person list for the operation; null when locked, else why not. */
    public static String tryLock(Long calTaskId, kd.swc.hsbp.common.enums.CalPersonLockEnum lock) {
        kd.swc.hsbp.common.vo.CalPayRollTaskMutex mutex = kd.swc.hsbp.business.cal.helper.PayrollTaskHelper.tryLock(
            "hsas_calpayrolltask", String.valueOf(calTaskId), lock.getOperation().getOperationKey());
        return mutex == null ? null : java.text.MessageFormat.format("核算任务正在{0}中，请稍后再试。",
            mutex.getCalPersonOperationEnum().getOperationName());
    }

    public static void releaseLock(Long calTaskId, String operationKey) {
        kd.swc.hsbp.business.cal.helper.PayrollTaskHelper.release("hsas_calpayrolltask", String.valueOf(calTaskId), operationKey);
    }

    /**
     * Gathers the salary files of the task's payroll group that are not yet calculation persons of
     * the task, recording the progress in the "cache_getperson_key_%s" app cache (host: at once).
     */
    public static void asyncGetCouldAddFileVids(Long calTaskId) {
        kd.bos.dataentity.entity.DynamicObject task = kd.bos.host.Store.find("hsas_calpayrolltask", calTaskId);
        kd.swc.hsbp.business.addperson.entity.CalGetCouldAddPersonProgressInfo info =
            new kd.swc.hsbp.business.addperson.entity.CalGetCouldAddPersonProgressInfo();
        info.setStartDate(new java.util.Date());
        java.util.Set<Object> inTask = new java.util.HashSet<>();
        for (kd.bos.dataentity.entity.DynamicObject p : kd.bos.host.Store.load("hsas_calperson",
            new kd.bos.orm.query.QFilter("caltask.id", "=", calTaskId))) {
            inTask.add(p.getLong("salaryfile.id"));
        }
        java.util.List<Long> fileIds = new java.util.ArrayList<>();
        Object group = task == null ? null : task.get("payrollgroup");
        if (group != null) {
            for (kd.bos.dataentity.entity.DynamicObject f : kd.bos.host.Store.load("hsas_salaryfile",
                new kd.bos.orm.query.QFilter("payrollgroup.id", "=", ((kd.bos.dataentity.entity.DynamicObject) group).getPkValue()))) {
                if (!inTask.contains(f.getLong("id"))) {
                    fileIds.add(f.getLong("id"));
                }
            }
        }
        info.setFileIds(fileIds);
        info.setPercent(100);
        info.setEndDate(new java.util.Date());
        kd.swc.hsbp.common.cache.SWCAppCache.get("cache_getperson_key_%s").put(getPersonProgresKey(calTaskId), info);
    }

    /** Opens the progress page of deleting the task's persons over the view. */
    public static void showDelPersonProgress(Long calTaskId, IFormView view) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("hsas_delpersonprogress");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParam("taskId", calTaskId);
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
