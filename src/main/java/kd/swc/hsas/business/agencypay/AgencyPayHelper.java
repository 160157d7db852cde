/*
 * Helper of agency pay bills (hsas_agencypaybill), the bills that pay a group of pay details
 * through a bank: finds the bills of a pay detail, opens a set of bills, and tells which bills the
 * current user may work on.
 */
package kd.swc.hsas.business.agencypay;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;

public final class AgencyPayHelper {

    private static final String ENTITY = "hsas_agencypaybill";

    private AgencyPayHelper() {
    }

    public static Set<Long> stringToLong(Set<String> ids) {
        return ids.stream().map(Long::valueOf).collect(Collectors.toSet());
    }

    /**
     * Opens the list of the given agency pay bills in a new tab.
     */
    public static void viewAgencyPayBill(IFormView view, Set<Long> billIds) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId(ENTITY);
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        QFilter idFilter = new QFilter("id", "in", billIds);
        parameter.setListFilterParameter(new ListFilterParameter(new ArrayList<>(Collections.singletonList(idFilter)), null));
        view.showForm(parameter);
    }

    /**
     * Bill id to bill status of every agency pay bill that has the pay detail in its entry.
     */
    public static Map<Long, String> queryAgencyIdByDetailId(Long detailId) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper(ENTITY);
        DynamicObject[] bills = helper.query("id,billstatus",
                new QFilter[] {new QFilter("entryentity.paydetail", "=", detailId)});
        Map<Long, String> result = new LinkedHashMap<>(bills.length);
        for (DynamicObject bill : bills) {
            result.put(bill.getLong("id"), bill.getString("billstatus"));
        }
        return result;
    }

    /**
     * For each bill id, whether the current user holds the permission item on it: the user needs
     * the item on the entity, and the bill must pass the user's data rules for that item.
     */
    public static Map<Long, Boolean> validateGrpPerm(String appId, String permItemId, List<Long> billIds) {
        long userId = RequestContext.get().getCurrUserId();
        Map<Long, Boolean> result = new HashMap<>(billIds.size());
        billIds.forEach(id -> result.put(id, Boolean.FALSE));
        if (!SWCPermissionServiceHelper.hasPerm(userId, appId, ENTITY, permItemId)) {
            return result;
        }
        List<QFilter> ruleFilters = SWCPermissionServiceHelper.getAuthorizedDataRuleQFilter(userId, appId, ENTITY,
                permItemId);
        if (ruleFilters == null) {
            return result;
        }
        QFilter filter = new QFilter("id", "in", billIds);
        ruleFilters.forEach(filter::and);
        for (DynamicObject bill : new SWCDataServiceHelper(ENTITY).query("id", new QFilter[] {filter})) {
            result.put(bill.getLong("id"), Boolean.TRUE);
        }
        return result;
    }
}
