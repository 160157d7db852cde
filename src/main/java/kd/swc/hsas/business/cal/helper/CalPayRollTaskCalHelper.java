/*
 * Builds the CalPayRollTask entries that batch operations on payroll calculation tasks work on,
 * counts and filters a task's calculation persons (hsas_calperson), and builds the modal pages of
 * the calculate and roll-back flows.
 */
package kd.swc.hsas.business.cal.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.enums.CalPersonOperationEnum;
import kd.swc.hsbp.common.enums.CalStateEnum;
import kd.swc.hsbp.common.vo.CalPayRollTask;

public final class CalPayRollTaskCalHelper {

    private static final String TASK_PROPERTIES = "id,number,name,taskstatus,tasktype,calpersoncount";

    private CalPayRollTaskCalHelper() {
    }

    /**
     * One entry per selected task row, in selection order; the persons are left null, meaning all
     * persons of the task.
     */
    public static Map<Long, CalPayRollTask> groupCalPayRollTask(ListSelectedRowCollection listSelectedData) {
        List<Long> taskIds = new ArrayList<>(listSelectedData.size());
        for (ListSelectedRow row : listSelectedData) {
            Long taskId = (Long) row.getPrimaryKeyValue();
            if (!taskIds.contains(taskId)) {
                taskIds.add(taskId);
            }
        }
        Map<Long, DynamicObject> taskMap = queryTasks(taskIds);
        Map<Long, CalPayRollTask> result = new LinkedHashMap<>(taskIds.size());
        for (ListSelectedRow row : listSelectedData) {
            Long taskId = (Long) row.getPrimaryKeyValue();
            if (!result.containsKey(taskId)) {
                result.put(taskId, buildTask(taskId, taskMap.get(taskId), row.getNumber()));
            }
        }
        return result;
    }

    /**
     * The single task of a calculation person list, carrying the chosen persons; an empty choice
     * leaves the persons null, meaning all persons of the task.
     */
    public static Map<Long, CalPayRollTask> groupCalPayRollTask(Long calTaskId, Set<Long> calPersonIds) {
        Map<Long, DynamicObject> taskMap = queryTasks(Arrays.asList(calTaskId));
        CalPayRollTask task = buildTask(calTaskId, taskMap.get(calTaskId), null);
        if (calPersonIds != null && !calPersonIds.isEmpty()) {
            task.setCalPersons(new ArrayList<>(calPersonIds));
        }
        Map<Long, CalPayRollTask> result = new LinkedHashMap<>(1);
        result.put(calTaskId, task);
        return result;
    }

    private static Map<Long, DynamicObject> queryTasks(List<Long> taskIds) {
        DynamicObject[] tasks = new SWCDataServiceHelper("hsas_calpayrolltask").queryOriginalArray(TASK_PROPERTIES,
            new QFilter[] {new QFilter("id", "in", taskIds)});
        Map<Long, DynamicObject> taskMap = new LinkedHashMap<>(tasks.length);
        for (DynamicObject task : tasks) {
            taskMap.put(task.getLong("id"), task);
        }
        return taskMap;
    }

    private static CalPayRollTask buildTask(Long taskId, DynamicObject taskDy, String number) {
        CalPayRollTask task = new CalPayRollTask();
        task.setCalPayRollTaskId(taskId);
        task.setNumber(number);
        if (taskDy != null) {
            task.setNumber(taskDy.getString("number"));
            task.setName(taskDy.getString("name"));
            task.setPayRollTaskStatus(taskDy.getString("taskstatus"));
            task.setTaskType(taskDy.getString("tasktype"));
            task.setCalpersoncount(taskDy.getInt("calpersoncount"));
        }
        return task;
    }

    public static FormShowParameter getModalFormShowParameter(String formId) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(formId);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        return showParameter;
    }

    /**
     * The calculate confirmation: the single-task page for one selected task, the multi-task page
     * otherwise.
     */
    public static FormShowParameter getCalTaskConfirmFormShowParamter(Long selectDatas) {
        return getModalFormShowParameter(selectDatas != null && selectDatas == 1L
            ? "hsas_singlecaltaskconfirm" : "hsas_caltaskconfirm");
    }

    /**
     * The batch progress page of a calculation or roll-back, fed with one parameter map per task.
     */
    public static FormShowParameter getCalProcessPage(String formId, List<Map<String, Object>> calParamList,
        String traceId, String parentPageId) {
        FormShowParameter showParameter = getModalFormShowParameter(formId);
        showParameter.setCustomParam("calParamList", calParamList);
        showParameter.setCustomParam("traceId", traceId);
        showParameter.setCustomParam("parentPageId", parentPageId);
        return showParameter;
    }

    /**
     * Number of main calculation persons of a task.
     */
    public static int getCalPersonCount(Long calTaskId) {
        return new SWCDataServiceHelper("hsas_calperson").count(new QFilter[] {
            new QFilter("caltask.id", "=", calTaskId), new QFilter("calmainid", "=", 0L)});
    }

    /**
     * Ids of the task's main persons the operation may act on: within the data rules, and for
     * calculation not in a running state (calculating or rolling back) and not yet audited.
     */
    public static List<Long> filterCalData(Long calTaskId, CalPersonOperationEnum calPersonOperationEnum,
        String openTaxCal, List<QFilter> authorizedDataRuleQFilter) {
        QFilter filter = new QFilter("caltask.id", "=", calTaskId);
        filter.and(new QFilter("calmainid", "=", 0L));
        if (authorizedDataRuleQFilter == null) {
            filter.and(new QFilter("1", "!=", 1));
        } else {
            authorizedDataRuleQFilter.forEach(filter::and);
        }
        if (calPersonOperationEnum == CalPersonOperationEnum.OP_CAL) {
            filter.and(new QFilter("calstatus", "in", Arrays.asList(CalStateEnum.UNCAL.getCode(),
                CalStateEnum.PARTIAL_CALED.getCode(), CalStateEnum.ALL_CALED.getCode(),
                CalStateEnum.PRECAL_ERROR.getCode(), CalStateEnum.AFTERCAL_ERROR.getCode())));
        } else if (calPersonOperationEnum == CalPersonOperationEnum.CANCEL_CAL) {
            filter.and(new QFilter("calstatus", "in", Arrays.asList(CalStateEnum.PARTIAL_CALED.getCode(),
                CalStateEnum.ALL_CALED.getCode(), CalStateEnum.PRECAL_ERROR.getCode(),
                CalStateEnum.AFTERCAL_ERROR.getCode(), CalStateEnum.CANCELCAL_ERROR.getCode())));
        }
        DynamicObject[] persons = new SWCDataServiceHelper("hsas_calperson").queryOriginalArray("id",
            new QFilter[] {filter});
        return Arrays.stream(persons).map(person -> person.getLong("id")).collect(Collectors.toList());
    }
}
