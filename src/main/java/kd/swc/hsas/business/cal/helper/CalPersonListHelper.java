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

public class CalPersonListHelper {

    /** Setting that switches the result lists to the transposed query tables. */
    private static final String TRANS_QUERY_KEY = "swc.hsas.calresult.usetransquery";

    public static boolean isUseTransQuery() {
        return ConfigurationUtil.getBoolean(TRANS_QUERY_KEY, false);
    }

    /** The result bill of the salary detail list: the transposed table, or the result table. */
    public static String getCalResultBillType(boolean isUseTransQuery) {
        return isUseTransQuery ? "hsas_caltabletrans" : "hsas_caltable";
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
     * rules under the permission item, limited to selectedPks when given. No data rule at all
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
        if (selectedPks != null) {
            filters.add(new QFilter("id", "in", Arrays.asList(selectedPks)));
        }
        DynamicObjectCollection rows = new SWCDataServiceHelper(CAL_PERSON)
                .queryOriginalCollection("id", filters.toArray(new QFilter[0]));
        for (DynamicObject row : rows) {
            ids.add(row.getLong("id"));
        }
        return ids;
    }
}
