// Helpers of agency pay bills: payroll group permission per bill, and amount formatting for the
// result panels.
package kd.swc.hsas.business.agencypay;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.stream.Collectors;
import kd.bos.context.RequestContext;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;

public final class AgencyPayHelper {
    private AgencyPayHelper() {
    }

    /**
     * For each bill id, whether the user holds the permission item on every payroll group of the
     * bill (its multi-select field payrollgrpmul). Returns null when the user holds it on all
     * payroll groups, so that no check is needed.
     */
    public static Map<Long, Boolean> validateGrpPerm(String appId, String permItemId, List<Long> billIds) {
        Set<Long> permGroupIds = SWCPermissionServiceHelper.getPayrollGrpSetByPermItem(appId, "hsas_agencypaybill", permItemId);
        if (permGroupIds == null) {
            return null;
        }
        Map<Long, Boolean> result = new HashMap<>(billIds.size());
        DynamicObject[] bills = new SWCDataServiceHelper("hsas_agencypaybill").query("id,payrollgrpmul",
                new QFilter[]{new QFilter("id", "in", billIds)});
        for (DynamicObject bill : bills) {
            boolean hasPerm = true;
            for (DynamicObject group : bill.getDynamicObjectCollection("payrollgrpmul")) {
                if (!permGroupIds.contains(group.getLong("fbasedataid_id"))) {
                    hasPerm = false;
                    break;
                }
            }
            result.put(bill.getLong("id"), hasPerm);
        }
        return result;
    }

    /**
     * Rounds the amount half up to the currency's number of decimals.
     */
    public static BigDecimal setAmountScale(BigDecimal amount, Integer scale) {
        return amount.setScale(scale, RoundingMode.HALF_UP);
    }

    /**
     * Groups the integer digits of a number by thousands and keeps its decimals as written:
     * "1234567.50" gives "1,234,567.50". Text that is not a number is returned unchanged.
     */
    public static String formateDecimal(String number) {
        BigDecimal value;
        try {
            value = new BigDecimal(number);
        } catch (NumberFormatException e) {
            return number;
        }
        DecimalFormat format = new DecimalFormat("#,##0", DecimalFormatSymbols.getInstance(Locale.ROOT));
        format.setMinimumFractionDigits(Math.max(value.scale(), 0));
        format.setMaximumFractionDigits(Math.max(value.scale(), 0));
        return format.format(value);
    }

    private static final String ENTITY = "hsas_agencypaybill";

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
                new QFilter[] {new QFilter("entry.e_paydetail", "=", detailId)});
        Map<Long, String> result = new LinkedHashMap<>(bills.length);
        for (DynamicObject bill : bills) {
            result.put(bill.getLong("id"), bill.getString("billstatus"));
        }
        return result;
    }
}
