// Product helper for on-hold (stop / defer pay) bills: keeps them pointing at the current version of
// their salary file.
package kd.swc.hsas.business.onhold.helper;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

public final class OnHoldBillHelper {

    private OnHoldBillHelper() {
    }

    /** On-hold bills of the files with these bo ids get "salaryfilev" set to the file's current version. */
    public static void updateOnHoldDataBySalaryFileBoId(List<Long> boIds) {
        SWCDataServiceHelper fileHelper = new SWCDataServiceHelper("hsas_salaryfile");
        SWCDataServiceHelper billHelper = new SWCDataServiceHelper("hsas_onholdbill");
        for (Long boId : boIds) {
            DynamicObject current = fileHelper.queryOne("id", new QFilter[] {
                new QFilter("boid", "=", boId).and(new QFilter("iscurrentversion", "=", Boolean.TRUE))});
            if (current == null) {
                continue;
            }
            DynamicObject[] bills = billHelper.query("id,salaryfile,salaryfilev",
                new QFilter[] {new QFilter("salaryfile.id", "=", boId)});
            for (DynamicObject bill : bills) {
                bill.set("salaryfilev", current.getLong("id"));
            }
            if (bills.length > 0) {
                billHelper.update(bills);
            }
        }
    }
}
