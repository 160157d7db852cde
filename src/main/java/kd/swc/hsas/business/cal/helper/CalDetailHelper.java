/*
 * Calculation details (hsas_caldetail): the failed rows of one calculation record counted by the
 * stage that failed (failstage "1" parse, "2" data fetch, "3" calculation, "4" save), and whether
 * some persons' pay details were released from hold into an agency pay bill.
 */
package kd.swc.hsas.business.cal.helper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.enums.CalStatusEnum;
import kd.swc.hsbp.common.enums.OnHoldStatusEnum;

public final class CalDetailHelper {

    /** Stage code to the number of failed details of the record; stages with no failure are absent. */
    public Map<String, Integer> queryCalDetail(long recordId) {
        QFilter filter = new QFilter("record", "=", recordId);
        filter.and(new QFilter("calstatus", "=", CalStatusEnum.FAIL.getCode()));
        Map<String, Integer> counts = new HashMap<>(4);
        for (DynamicObject detail : new SWCDataServiceHelper("hsas_caldetail").queryOriginalCollection("failstage",
            new QFilter[] {filter})) {
            counts.merge(detail.getString("failstage"), 1, Integer::sum);
        }
        return counts;
    }

    /** Whether a pay detail of these persons was released from hold and sits in an agency pay bill. */
    public static boolean hasOnHoldReleaseAgencyBill(List<Long> calPersonIds) {
        QFilter filter = new QFilter("calpersonid", "in", calPersonIds);
        filter.and(new QFilter("onholdstatus", "=", String.valueOf(OnHoldStatusEnum.STATUS_RELEASE.getCode())));
        filter.and(new QFilter("agencypaybill", ">", 0L));
        return new SWCDataServiceHelper("hsas_paydetail").isExists(new QFilter[] {filter});
    }
}
