/*
 * Helpers of the calculation person list: whether calculation results are read through the
 * transposed query tables (a system setting), and which result bill the salary detail list reads.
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
        List<QFilter> ruleFilters = SWCPermissionServiceHelper.getAuthorizedDataRuleQFilter(appId, CAL_PERSON, permItemId);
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
                "CalPersonListHelper_0", "swc-hsas-business"));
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
}
