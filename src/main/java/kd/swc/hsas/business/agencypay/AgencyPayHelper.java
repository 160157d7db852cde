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
}
