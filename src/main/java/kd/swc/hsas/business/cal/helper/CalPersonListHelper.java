/*
 * Helpers of the calculation person list: whether calculation results are read through the
 * transposed query tables (a system setting), and which result bill the salary detail list reads;
 * the progress and result pages of the list's person operations, the label styles of its counters
 * and the task's person count.
 */
package kd.swc.hsas.business.cal.helper;

import kd.bos.util.ConfigurationUtil;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.param.CustomParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.swc.hsas.business.cal.utils.SystemParamUtils;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import java.util.Collection;
import java.util.LinkedHashSet;
import kd.bos.form.IFormView;
import kd.swc.hsbp.business.addperson.entity.CalPersonAddProgressInfo;
import kd.swc.hsbp.business.calperson.CalPersonHelper;
import kd.swc.hsbp.common.cache.SWCAppCache;

public class CalPersonListHelper {

    /** Setting that switches the result lists to the transposed query tables. */
    private static final String TRANS_QUERY_KEY = "swc.hsas.calresult.usetransquery";

    public static boolean isUseTransQuery() {
        return ConfigurationUtil.getBoolean(TRANS_QUERY_KEY, false);
    }

    /**
     * Bill the salary detail result list reads, one row per calculation person: the transposed
     * query bill or the calculation person bill.
     */
    public static String getCalResultBillType(boolean isUseTransQuery) {
        return isUseTransQuery ? "hsas_calpersontransquery" : CAL_PERSON;
    }

    private static final String CAL_PERSON = "hsas_calperson";

    /**
     * Name of the transposed sub-bill of the query bill, set as a system parameter; null when
     * none is configured.
     */
    public static String getQuerySubBillName() {
        String key = "SWC_HSAS_CALPERSONLIST_QUERYSUBBILL";
        CustomParam customParam = new CustomParam();
        customParam.getSearchKeySet().add(key);
        Map<String, String> params = SystemParamServiceHelper.loadCustomParameterFromCache(customParam);
        return params == null ? null : params.get(key);
    }

    /**
     * Status field to caption, in column order; a fresh map for every call.
     */
    public Map<String, String> getStatusMap() {
        Map<String, String> statusMap = new LinkedHashMap<>(8);
        statusMap.put("calstatus", ResManager.loadKDString("核算状态", "CalPersonListHelper_0", "swc-hsas-business", new Object[0]));
        statusMap.put("taxstatus", ResManager.loadKDString("算税状态", "CalPersonListHelper_1", "swc-hsas-business", new Object[0]));
        statusMap.put("onholdstatus", ResManager.loadKDString("停缓发状态", "CalPersonListHelper_2", "swc-hsas-business", new Object[0]));
        statusMap.put("paystatus", ResManager.loadKDString("发放状态", "CalPersonListHelper_3", "swc-hsas-business", new Object[0]));
        statusMap.put("allotstatus", ResManager.loadKDString("分摊状态", "CalPersonListHelper_4", "swc-hsas-business", new Object[0]));
        return statusMap;
    }

    /**
     * The ids among calPersonIds that are still stored.
     */
    public static Set<Long> checkDataIsExist(Set<Long> calPersonIds) {
        Set<Long> exist = new HashSet<>(calPersonIds.size());
        if (calPersonIds.isEmpty()) {
            return exist;
        }
        DynamicObjectCollection rows = new SWCDataServiceHelper(CAL_PERSON)
                .queryOriginalCollection("id", new QFilter[]{new QFilter("id", "in", calPersonIds)});
        for (DynamicObject row : rows) {
            exist.add(row.getLong("id"));
        }
        return exist;
    }

    /**
     * Ids of the task's calculation persons that pass the query filters and the user's data
     * rules under the permission item, limited to selectedPks when any is given. No data rule at all
     * means no permitted person.
     */
    public static Set<Long> getCalPersonFitDataRuleIdsByCalTask(long userId, String appId, String permItemId,
                                                                Object[] selectedPks, Long calTaskId, QFilter[] queryFilters) {
        Set<Long> ids = new HashSet<>(16);
        List<QFilter> ruleFilters = SWCPermissionServiceHelper.getAuthorizedDataRuleQFilter(userId, appId, CAL_PERSON, permItemId);
        if (ruleFilters == null) {
            return ids;
        }
        List<QFilter> filters = new ArrayList<>(ruleFilters);
        filters.add(new QFilter("caltask.id", "=", calTaskId));
        if (queryFilters != null) {
            filters.addAll(Arrays.asList(queryFilters));
        }
        if (selectedPks != null && selectedPks.length > 0) {
            filters.add(new QFilter("id", "in", Arrays.asList(selectedPks)));
        }
        DynamicObjectCollection rows = new SWCDataServiceHelper(CAL_PERSON)
                .queryOriginalCollection("id", filters.toArray(new QFilter[0]));
        for (DynamicObject row : rows) {
            ids.add(row.getLong("id"));
        }
        return ids;
    }

    /**
     * Filters of a task's main persons within the user's data rules for the permission item; the
     * chosen rows narrow them further when given.
     */
    public static QFilter[] buildCalPersonQueryFilters(IFormView view, Long calTaskId, long[] selectRows,
        String permItemId, String appId) {
        List<QFilter> filters = new ArrayList<>(4);
        filters.add(new QFilter("caltask.id", "=", calTaskId));
        filters.add(new QFilter("calmainid", "=", 0L));
        List<QFilter> dataRuleFilters =
            SWCPermissionServiceHelper.getAuthorizedDataRuleQFilter(appId, "hsas_calperson", permItemId);
        if (dataRuleFilters == null) {
            filters.add(new QFilter("1", "!=", 1));
        } else {
            filters.addAll(dataRuleFilters);
        }
        if (selectRows != null) {
            List<Long> ids = new ArrayList<>(selectRows.length);
            for (long selectRow : selectRows) {
                ids.add(selectRow);
            }
            filters.add(new QFilter("id", "in", ids));
        }
        return filters.toArray(new QFilter[0]);
    }

    public static Set<Long> getFitDataRuleIds(long userId, String appId, String entityNumber, String permItemId,
        Set<Long> ids) {
        return getFitDataRuleIds(userId, appId, entityNumber, permItemId, (Collection<?>) ids);
    }

    public static Set<Long> getFitDataRuleIds(long userId, String appId, String entityNumber, String permItemId,
        Object[] ids) {
        return getFitDataRuleIds(userId, appId, entityNumber, permItemId, Arrays.asList(ids));
    }

    /**
     * The ids of the entity that the user's data rules for the permission item allow.
     */
    private static Set<Long> getFitDataRuleIds(long userId, String appId, String entityNumber, String permItemId,
        Collection<?> ids) {
        List<QFilter> filters = new ArrayList<>(4);
        filters.add(new QFilter("id", "in", ids));
        List<QFilter> dataRuleFilters =
            SWCPermissionServiceHelper.getAuthorizedDataRuleQFilter(userId, appId, entityNumber, permItemId);
        if (dataRuleFilters == null) {
            return new LinkedHashSet<>(0);
        }
        filters.addAll(dataRuleFilters);
        return queryIds(entityNumber, filters);
    }

    private static Set<Long> queryIds(String entityNumber, List<QFilter> filters) {
        DynamicObject[] rows =
            new SWCDataServiceHelper(entityNumber).queryOriginalArray("id", filters.toArray(new QFilter[0]));
        Set<Long> result = new LinkedHashSet<>(rows.length);
        for (DynamicObject row : rows) {
            result.add(row.getLong("id"));
        }
        return result;
    }

    /**
     * A task can take persons only when its calculation rule version exists and is enabled; when
     * it cannot and showTip is set, the reason is shown on the view.
     */
    public static boolean validateRuleVersion(Long calTaskId, IFormView view, boolean showTip) {
        DynamicObject task = new SWCDataServiceHelper("hsas_calpayrolltask").queryOriginalOne("id,calrulev.id",
            new QFilter[] {new QFilter("id", "=", calTaskId)});
        long calRuleVid = task == null ? 0L : task.getLong("calrulev.id");
        boolean valid = calRuleVid != 0L && new SWCDataServiceHelper("hsas_calrule")
            .count(new QFilter[] {new QFilter("id", "=", calRuleVid), new QFilter("enable", "=", "1")}) > 0;
        if (!valid && showTip && view != null) {
            view.showTipNotification(ResManager.loadKDString("核算任务的计算规则版本不存在或已禁用，无法添加核算人员。",
                "CalPersonListHelper_9", "swc-hsas-business"));
        }
        return valid;
    }

    /**
     * Starts the add-person progress of a task with nothing to add, so the task is not seen as
     * still adding persons.
     */
    public static void createProgressInfo(Long calTaskId) {
        CalPersonAddProgressInfo progressInfo = new CalPersonAddProgressInfo();
        progressInfo.setStatus(2);
        SWCAppCache.get("hsas").put(CalPersonHelper.getAddPersonProgresKey(calTaskId), progressInfo);
    }

    /** The transposed sub-bill (hsas_caltabletransch: id, sourcevid) of the given number, or null. */
    public static DynamicObject getQuerySubDy(String querySubBillName) {
        if (querySubBillName == null) {
            return null;
        }
        return new SWCDataServiceHelper("hsas_caltabletransch").queryOriginalOne("id,sourcevid",
            new QFilter[] {new QFilter("number", "=", querySubBillName)});
    }

    /** The primary keys of the rows selected in a bill list. */
    public static List<Long> getSelectedPkid(kd.bos.list.BillList billList) {
        List<Long> ids = new ArrayList<>(16);
        for (kd.bos.entity.datamodel.ListSelectedRow row : billList.getSelectedRows()) {
            ids.add((Long) row.getPrimaryKeyValue());
        }
        return ids;
    }

    /** The status fields of a calculation person, in column order. */
    public static List<String> getStatusList() {
        return new ArrayList<>(new CalPersonListHelper().getStatusMap().keySet());
    }

    /**
     * Tells the user how a deletion of persons ended: a success notification when none failed,
     * else the operation result page with one line per kept person.
     */
    public static void showDelResult(int total, List<String> failList, IFormView view) {
        if (view == null) {
            return;
        }
        if (failList == null || failList.isEmpty()) {
            view.showSuccessNotification(java.text.MessageFormat.format(ResManager.loadKDString("删除成功，共{0}条。",
                "CalPersonListHelper_5", "swc-hsas-business"), String.valueOf(total)));
            return;
        }
        String title = java.text.MessageFormat.format(ResManager.loadKDString("共{0}条，成功{1}条，失败{2}条。",
            "CalPersonListHelper_6", "swc-hsas-business"), String.valueOf(total), String.valueOf(total - failList.size()),
            String.valueOf(failList.size()));
        view.showForm(kd.swc.hsbp.business.servicehelper.SWCShowFormServiceHelper.getOperationResultParameter(
            ResManager.loadKDString("删除核算人员", "CalPersonListHelper_7", "swc-hsas-business"), title, failList));
    }

    public static void showGetAddProgress(IFormView view) {
        showGetAddProgress(view, false);
    }

    /**
     * Opens the progress page of gathering the persons that may be added to the list's task;
     * isHasTask tells it that the gathering already runs, so it is not moved to the background.
     */
    public static void showGetAddProgress(IFormView view, boolean isHasTask) {
        kd.bos.form.FormShowParameter parameter = new kd.bos.form.FormShowParameter();
        parameter.setFormId("hsas_getaddfilesprogress");
        parameter.getOpenStyle().setShowType(kd.bos.form.ShowType.Modal);
        parameter.setCustomParam("payrolltaskdataid", view.getFormShowParameter().getCustomParam("payrolltaskdataid"));
        parameter.setCustomParam("calTaskName", view.getFormShowParameter().getCustomParam("name"));
        parameter.setCustomParam("isHasTask", isHasTask);
        view.showForm(parameter);
    }

    /**
     * Starts gathering the persons to add, update and delete for the list's task (the selected
     * persons, or all when none is selected) and opens its progress page.
     */
    public static void showGetRefreshProgress(String refreshType, IFormView view) {
        Long calTaskId = (Long) view.getFormShowParameter().getCustomParam("payrolltaskdataid");
        List<Long> calPersonIds = new ArrayList<>(16);
        if (view instanceof kd.bos.list.IListView) {
            for (kd.bos.entity.datamodel.ListSelectedRow row : ((kd.bos.list.IListView) view).getSelectedRows()) {
                calPersonIds.add((Long) row.getPrimaryKeyValue());
            }
        }
        createRefreshProgressInfo(calTaskId);
        kd.swc.hsbp.common.util.SWCMServiceUtils.invokeSWCService("hscs", "ICalPersonService", "getCalRefreshList",
            new Object[] {calTaskId, calPersonIds, refreshType});
        kd.bos.form.FormShowParameter parameter = new kd.bos.form.FormShowParameter();
        parameter.setFormId("hsas_getrefreshprogress");
        parameter.getOpenStyle().setShowType(kd.bos.form.ShowType.Modal);
        parameter.setCustomParam("payrolltaskdataid", calTaskId);
        parameter.setCustomParam("refreshType", refreshType);
        parameter.setCustomParam("calTaskName", view.getFormShowParameter().getCustomParam("name"));
        view.showForm(parameter);
    }

    /** Starts the refresh progress of a task at 0, so its progress page finds it. */
    private static void createRefreshProgressInfo(Long calTaskId) {
        kd.swc.hsbp.business.refreshperson.entity.CalPersonRefreshProgressInfo info =
            new kd.swc.hsbp.business.refreshperson.entity.CalPersonRefreshProgressInfo();
        SWCAppCache.get("cachekey_hsas_calperson_refresh").put(CalPersonHelper.getRefreshPersonProgresKey(calTaskId), info);
    }

    /** Colours the text of a label of the view. */
    public static void updateLabelStyle(IFormView view, String key, String color) {
        Map<String, Object> style = new LinkedHashMap<>(2);
        style.put("fc", color);
        view.updateControlMetadata(key, style);
    }

    /** Sets the task's person count to the number of its calculation persons. */
    public static void updatePersonCount(Long calTaskId) {
        SWCDataServiceHelper taskHelper = new SWCDataServiceHelper("hsas_calpayrolltask");
        DynamicObject task = taskHelper.queryOne("id,calpersoncount", calTaskId);
        if (task != null) {
            task.set("calpersoncount", new SWCDataServiceHelper(CAL_PERSON).count(
                new QFilter[] {new QFilter("caltask.id", "=", calTaskId)}));
            taskHelper.saveOne(task);
        }
    }

    public String getCalPersonNameByCalPersonId(long calPersonId) {
        DynamicObject person = new SWCDataServiceHelper(CAL_PERSON).queryOriginalOne("id,name",
            new QFilter[] {new QFilter("id", "=", calPersonId)});
        return person == null ? "" : person.getString("name");
    }

    /** A modal progress page of a person job, with the job's parameters. */
    public kd.bos.form.FormShowParameter getProgressView(Map<String, Object> jobFormInfo, String formId,
        kd.bos.form.CloseCallBack closeCallBack) {
        kd.bos.form.FormShowParameter parameter = new kd.bos.form.FormShowParameter();
        parameter.setFormId(formId);
        parameter.getOpenStyle().setShowType(kd.bos.form.ShowType.Modal);
        parameter.setCustomParams(new LinkedHashMap<>(jobFormInfo));
        parameter.setCloseCallBack(closeCallBack);
        return parameter;
    }

    /** Shows how long a job has run (to its end once finished, else until now) as h:mm:ss. */
    public static void setCostTime(java.util.Date startDate, kd.bos.form.control.Label timeLabel, java.util.Date endDate,
        boolean isFinished) {
        if (startDate == null) {
            return;
        }
        java.util.Date end = isFinished && endDate != null ? endDate : new java.util.Date();
        long seconds = Math.max(0L, (end.getTime() - startDate.getTime()) / 1000L);
        timeLabel.setText(java.text.MessageFormat.format(ResManager.loadKDString("耗时：{0}", "CalPersonListHelper_8",
            "swc-hsas-business"), String.format(java.util.Locale.ROOT, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60)));
    }
}
