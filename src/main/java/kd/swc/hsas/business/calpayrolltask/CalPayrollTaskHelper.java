/*
 * Helpers around the payroll calculation task (hsas_calpayrolltask): reads a task's header
 * information as a map of strings, and opens the task's calculation person list
 * (hsas_calpersonlist) with that information as custom parameters.
 */
package kd.swc.hsas.business.calpayrolltask;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import java.text.MessageFormat;
import kd.swc.hsbp.business.cal.helper.PayrollTaskHelper;
import kd.swc.hsbp.common.enums.CalPersonOperationEnum;
import kd.swc.hsbp.common.vo.CalPayRollTask;
import kd.swc.hsbp.common.vo.CalPayRollTaskMutex;
import java.util.ArrayList;
import java.util.List;
import kd.swc.hsbp.common.enums.CalStateEnum;

public class CalPayrollTaskHelper {

    /**
     * getTaskInfo reads these fields in one query. Dotted paths such as org.id read the referenced
     * record's id, so a new key in getTaskInfo needs its field added here too.
     */
    private static final String TASK_FIELDS = "id,number,name,org.id,org.name,startdate,enddate,payrolldate,"
        + "payrollgroup.id,payrollgroupv.id,tasktype,payrollscenev.id,period.id,calrule.id,calrulev.id,"
        + "calcount,taskstatus,country.id,callistviewv.id";

    /**
     * The task's header values keyed as the calculation person list reads them; an empty map when
     * the task does not exist.
     */
    public static Map<String, String> getTaskInfo(Long calTaskId) {
        // A capacity of 32 holds the 18 entries below without resizing, because the 0.75 load
        // factor puts the resize point at 24.
        Map<String, String> taskInfo = new HashMap<>(32);
        // A null id and a missing task both give the empty map, which openCalPersonListView and
        // getCalTableListForm treat as a task that does not exist.
        if (calTaskId == null) {
            return taskInfo;
        }
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calpayrolltask");
        DynamicObject task = helper.queryOriginalOne(TASK_FIELDS, new QFilter[]{new QFilter("id", "=", calTaskId)});
        if (task == null) {
            return taskInfo;
        }
        taskInfo.put("payrolltaskdatanumber", task.getString("number"));
        taskInfo.put("name", task.getString("name"));
        taskInfo.put("orgId", task.getString("org.id"));
        taskInfo.put("orgName", task.getString("org.name"));
        // Dates become yyyy-MM-dd text through formatDate. An unset date is stored as a null
        // value, so its key is still present.
        taskInfo.put("startdate", formatDate(task, "startdate"));
        taskInfo.put("enddate", formatDate(task, "enddate"));
        taskInfo.put("payrolldate", formatDate(task, "payrolldate"));
        taskInfo.put("payrollgroup", task.getString("payrollgroup.id"));
        taskInfo.put("payrollgroupv", task.getString("payrollgroupv.id"));
        taskInfo.put("calTaskType", task.getString("tasktype"));
        taskInfo.put("payRollSceneVId", task.getString("payrollscenev.id"));
        // The period id goes under calPeriodVId although it is read from period.id.
        // addCalPersonCustomParam passes it on as calPeriodId.
        taskInfo.put("calPeriodVId", task.getString("period.id"));
        taskInfo.put("calRuleId", task.getString("calrule.id"));
        taskInfo.put("calRuleVId", task.getString("calrulev.id"));
        // The map holds strings only, so the count is kept as text and reaches the list under the
        // key calTimes.
        taskInfo.put("calCount", task.getString("calcount"));
        taskInfo.put("taskstatus", task.getString("taskstatus"));
        taskInfo.put("countryId", task.getString("country.id"));
        taskInfo.put("calListViewVid", task.getString("callistviewv.id"));
        return taskInfo;
    }

    /** Writes the task id and its header values into the list's custom parameters. */
    public static void addCalPersonCustomParam(Long calTaskId, Map<String, String> taskInfo, ListShowParameter parameter) {
        // Only the id comes from the argument; every other value comes from taskInfo. Some keys
        // change on the way: orgId becomes org, calPeriodVId becomes calPeriodId and calCount
        // becomes calTimes. A key missing from taskInfo gives a null parameter.
        parameter.setCustomParam("payrolltaskdataid", calTaskId);
        parameter.setCustomParam("payrolltaskdatanumber", taskInfo.get("payrolltaskdatanumber"));
        parameter.setCustomParam("org", taskInfo.get("orgId"));
        parameter.setCustomParam("orgName", taskInfo.get("orgName"));
        parameter.setCustomParam("name", taskInfo.get("name"));
        parameter.setCustomParam("startdate", taskInfo.get("startdate"));
        parameter.setCustomParam("enddate", taskInfo.get("enddate"));
        parameter.setCustomParam("payrolldate", taskInfo.get("payrolldate"));
        parameter.setCustomParam("payrollgroup", taskInfo.get("payrollgroup"));
        parameter.setCustomParam("payrollgroupv", taskInfo.get("payrollgroupv"));
        parameter.setCustomParam("calTaskType", taskInfo.get("calTaskType"));
        parameter.setCustomParam("payRollSceneVId", taskInfo.get("payRollSceneVId"));
        parameter.setCustomParam("calPeriodId", taskInfo.get("calPeriodVId"));
        parameter.setCustomParam("calRuleId", taskInfo.get("calRuleId"));
        parameter.setCustomParam("calRuleVId", taskInfo.get("calRuleVId"));
        parameter.setCustomParam("calTimes", taskInfo.get("calCount"));
        parameter.setCustomParam("taskstatus", taskInfo.get("taskstatus"));
        parameter.setCustomParam("countryId", taskInfo.get("countryId"));
        parameter.setCustomParam("calListViewVid", taskInfo.get("calListViewVid"));
    }

    /**
     * Opens the task's calculation person list in a new tab; a task that no longer exists gives an
     * error instead.
     */
    public static void openCalPersonListView(AbstractFormPlugin plugin, Long calTaskId) {
        // getTaskInfo returns an empty map for a null id as well as for a deleted task, so both
        // cases reach this error.
        Map<String, String> taskInfo = getTaskInfo(calTaskId);
        if (taskInfo.isEmpty()) {
            plugin.getView().showErrorNotification(ResManager.loadKDString("核算任务不存在，可能已被删除。",
                "CalPayrollTaskHelper_0", "swc-hsas-business", new Object[0]));
            return;
        }
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId("hsas_calpersonlist");
        parameter.setBillFormId("hsas_calperson");
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        // The page id joins the calling view's page id and the task id, so opening the same task
        // again from the same view uses the same page id.
        parameter.setPageId(plugin.getView().getPageId() + "_calperson_" + calTaskId);
        addCalPersonCustomParam(calTaskId, taskInfo, parameter);
        plugin.getView().showForm(parameter);
    }

    /**
     * Returns null for an unset date, otherwise the date as yyyy-MM-dd text.
     */
    private static String formatDate(DynamicObject task, String field) {
        return task.getDate(field) == null ? null : SWCDateTimeUtils.format(task.getDate(field), "yyyy-MM-dd");
    }


    private static final String ENTITY = "hsas_calpayrolltask";

    /**
     * Wider than TASK_FIELDS: it adds the person count, the rule version's opentaxcal, the scene,
     * the proration flag and the source task. It is read through queryOne rather than
     * queryOriginalOne.
     */
    private static final String TASK_PROPERTIES = "id,number,name,taskstatus,tasktype,calpersoncount,org.id,country.id,"
        + "startdate,enddate,payrolldate,calrulev.id,calrulev.opentaxcal,payrollscene.id,payrollgroupv.id,"
        + "ishandleproration,sourcetask.id";


    /** The task with its references: callers read calrulev as an object as well as by path. */
    public static DynamicObject queryTaskInfoById(Long taskId) {
        // A null id returns null without running a query.
        if (taskId == null) {
            return null;
        }
        return new SWCDataServiceHelper(ENTITY).queryOne(TASK_PROPERTIES,
            new QFilter[] {new QFilter("id", "=", taskId)});
    }

    /**
     * Callers choose the properties; getStatusMap uses this to read just the type and status.
     */
    public static DynamicObject queryOriginalTaskInfoById(String properties, Long taskId) {
        return new SWCDataServiceHelper(ENTITY).queryOriginalOne(properties,
            new QFilter[] {new QFilter("id", "=", taskId)});
    }

    /**
     * Takes the task lock for the operation; returns null when taken (or already held by the same
     * operation) and the reason when another operation holds the task.
     */
    public static String checkCalPayRollTaskIsMutex(CalPayRollTask calPayRollTask,
        CalPersonOperationEnum calPersonOperationEnum) {
        // tryLock gets the task id as a string and the requested operation's key. A null result
        // means the lock was obtained; otherwise the returned mutex describes the operation that
        // holds it.
        CalPayRollTaskMutex mutex = PayrollTaskHelper.tryLock(ENTITY,
            String.valueOf(calPayRollTask.getCalPayRollTaskId()), calPersonOperationEnum.getOperationKey());
        if (mutex == null) {
            return null;
        }
        // The placeholders are filled in order: {0} the task number, {1} the name of the operation
        // holding the lock, {2} the name of the requested operation.
        return MessageFormat.format(ResManager.loadKDString("编码为{0}的核算任务：正在{1}中，无法{2}。",
            "CalPayrollTaskHelper_1", "swc-hsas-business"), calPayRollTask.getNumber(),
            mutex.getCalPersonOperationEnum().getOperationName(), calPersonOperationEnum.getOperationName());
    }

    public static String checkCalTaskIsMutex(Long calTaskId, CalPersonOperationEnum calPersonOperationEnum) {
        // The task is read only for its number. When the task is gone, the id is used as the
        // number and the lock is still attempted on that id.
        DynamicObject task = queryTaskInfoById(calTaskId);
        CalPayRollTask calPayRollTask = new CalPayRollTask();
        calPayRollTask.setCalPayRollTaskId(calTaskId);
        calPayRollTask.setNumber(task == null ? String.valueOf(calTaskId) : task.getString("number"));
        return checkCalPayRollTaskIsMutex(calPayRollTask, calPersonOperationEnum);
    }

    /**
     * Whether retro tasks were generated from this task (tasks whose sourcetask is this one).
     */
    public static boolean checkHasRetro(Long calTaskId) {
        // A null or zero id counts as having no retro tasks, and no query is run.
        if (calTaskId == null || calTaskId == 0L) {
            return false;
        }
        // Any task whose sourcetask points at this one counts, whatever its own state.
        return new SWCDataServiceHelper(ENTITY).count(new QFilter[] {new QFilter("sourcetask.id", "=", calTaskId)}) > 0;
    }

    public static Map<String, Object> getStatusMap(Long calTaskId) {
        // The map is empty when the task is missing; otherwise taskType holds tasktype and
        // taskstatus holds the status, both as text.
        Map<String, Object> statusMap = new HashMap<>(4);
        DynamicObject task = queryOriginalTaskInfoById("id,tasktype,taskstatus", calTaskId);
        if (task != null) {
            statusMap.put("taskType", task.getString("tasktype"));
            statusMap.put("taskstatus", task.getString("taskstatus"));
        }
        return statusMap;
    }

    /**
     * The calculation person list of a task, opened in a new tab; null when the task is gone.
     */
    public static ListShowParameter getCalTableListForm(String parentPageId, Long calTaskId) {
        // Same list setup as openCalPersonListView, but the caller passes the parent page id and
        // opens the returned parameter itself. A null return here takes the place of that method's
        // error notification.
        Map<String, String> taskInfo = getTaskInfo(calTaskId);
        if (taskInfo.isEmpty()) {
            return null;
        }
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId("hsas_calpersonlist");
        parameter.setBillFormId("hsas_calperson");
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        parameter.setPageId(parentPageId + "_calperson_" + calTaskId);
        addCalPersonCustomParam(calTaskId, taskInfo, parameter);
        return parameter;
    }

    /** Approval state of a task: none of its persons in approval, some, or all approved. */
    public static final String APPROVE_NONE = "0";

    public static final String APPROVE_PART = "1";

    public static final String APPROVE_ALL = "2";

    private CalPayrollTaskHelper() {
    }

    /**
     * Recomputes the approval state ("approvestatus") of each task from its calculation persons
     * after an approval bill changed: all approved gives APPROVE_ALL, any waiting for or in
     * approval, or approved, gives APPROVE_PART, otherwise APPROVE_NONE. Tasks whose state changes
     * are saved.
     */
    public static void UpdateCalPayRollTaskStatusEventUal(List<Long> calTaskIds) {
        SWCDataServiceHelper taskHelper = new SWCDataServiceHelper("hsas_calpayrolltask");
        SWCDataServiceHelper personHelper = new SWCDataServiceHelper("hsas_calperson");
        // Sized to the number of ids, which is the most tasks that can change.
        List<DynamicObject> changed = new ArrayList<>(calTaskIds.size());
        // Each task found runs its own query over its calculation persons, so there is one person
        // query per task.
        for (DynamicObject task : taskHelper.query("id,approvestatus", new QFilter[]{new QFilter("id", "in", calTaskIds)})) {
            int all = 0;
            int approved = 0;
            int inApproval = 0;
            for (DynamicObject person : personHelper.queryOriginalCollection("id,calstatus",
                    new QFilter[]{new QFilter("caltask.id", "=", task.getLong("id"))})) {
                String state = person.getString("calstatus");
                all++;
                // Each person is counted once: first as approved, otherwise as waiting for or in
                // approval. Any other state only adds to all.
                if (CalStateEnum.APPROVALED.getCode().equals(state)) {
                    approved++;
                } else if (CalStateEnum.WAIT_APPROVALED.getCode().equals(state) || CalStateEnum.APPROVALING.getCode().equals(state)) {
                    inApproval++;
                }
            }
            // For 5 persons: 5 approved gives APPROVE_ALL; 2 approved and 1 in approval gives
            // APPROVE_PART; none in either state gives APPROVE_NONE. A task with no persons has
            // all equal to 0, so it gets APPROVE_NONE rather than APPROVE_ALL.
            String status = all > 0 && approved == all ? APPROVE_ALL : approved + inApproval > 0 ? APPROVE_PART : APPROVE_NONE;
            // Only tasks whose stored state differs are set and collected, so an unchanged task is
            // left out of the save.
            if (!status.equals(task.getString("approvestatus"))) {
                task.set("approvestatus", status);
                changed.add(task);
            }
        }
        // A single save call writes all changed tasks together.
        taskHelper.save(changed.toArray(new DynamicObject[0]));
    }
}
