/*
 * Queries of the calculation-person list (hsas_calperson) behind viewing pay details: whether any
 * of the persons has pay details, and the persons with their pay state, on-hold state, employee
 * and task numbers.
 */
package kd.swc.hsas.business.cal.service;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.enums.PayStateEnum;

public class HSASCalListService {

    private static final String ENTITY = "hsas_calperson";

    /** Whether one of the persons has pay details created (its pay state is past "not created"). */
    public boolean isExsitCalTableForShowDetail(List<Long> calPersonIds) {
        QFilter filter = new QFilter("id", "in", calPersonIds);
        filter.and(new QFilter("paystatus", "in", Arrays.asList(PayStateEnum.UNPAY.getCode(), PayStateEnum.PAYING.getCode(),
            PayStateEnum.PAID.getCode(), PayStateEnum.PREPAREPAY.getCode(), PayStateEnum.PAYFAIL.getCode())));
        return new SWCDataServiceHelper(ENTITY).isExists(new QFilter[] {filter});
    }

    /** The persons that pass the filters, with the fields the pay detail list opens with. */
    public DynamicObject[] queryCalTableForShowDetail(QFilter[] filters) {
        return new SWCDataServiceHelper(ENTITY).queryOriginalArray(
            "id,paystatus,onholdstatus,salaryfile.employee.empnumber,caltask.number", filters);
    }
}
