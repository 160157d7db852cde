/*
 * Locks pay details (hsas_paydetail) for the length of one operation, so that two operations
 * (bank offer export, bank account change, agency bill generation...) never work on the same
 * detail at once. A lock is a row of hsas_paydetaillock naming the detail, the lock owner and the
 * operation.
 */
package kd.swc.hsas.business.agencypay;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

public final class PayDetailLockHelper {

    private static final String ENTITY = "hsas_paydetaillock";

    private PayDetailLockHelper() {
    }

    /**
     * Locks the pay details for lockId and operate. A detail already locked by another owner is not
     * locked again: it is returned with the reason, and the others are locked.
     */
    public static Map<Long, String> lockData(String lockId, String operate, List<Long> payDetailIds) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper(ENTITY);
        Map<Long, String> failMap = new HashMap<>(16);
        DynamicObject[] locks = helper.query("paydetail,lockid,operate",
                new QFilter[] {new QFilter("paydetail", "in", payDetailIds)});
        List<Long> ownLocked = new ArrayList<>(16);
        for (DynamicObject lock : locks) {
            long payDetailId = lock.getLong("paydetail");
            if (lockId.equals(lock.getString("lockid"))) {
                ownLocked.add(payDetailId);
                continue;
            }
            String msg = ResManager.loadKDString("发放明细正在进行其他操作（{0}），请稍后再试。", "PayDetailLockHelper_0",
                    "swc-hsas-business");
            failMap.put(payDetailId, MessageFormat.format(msg, lock.getString("operate")));
        }
        List<DynamicObject> newLocks = new ArrayList<>(payDetailIds.size());
        for (Long payDetailId : payDetailIds) {
            if (failMap.containsKey(payDetailId) || ownLocked.contains(payDetailId)) {
                continue;
            }
            DynamicObject lock = helper.generateEmptyDynamicObject();
            lock.set("paydetail", payDetailId);
            lock.set("lockid", lockId);
            lock.set("operate", operate);
            newLocks.add(lock);
        }
        if (!newLocks.isEmpty()) {
            helper.save(newLocks.toArray(new DynamicObject[0]));
            List<Long> newIds = new ArrayList<>(newLocks.size());
            for (DynamicObject lock : newLocks) {
                newIds.add(lock.getLong("paydetail"));
            }
            DynamicObject[] current = helper.query("paydetail,lockid,operate",
                    new QFilter[] {new QFilter("paydetail", "in", newIds)});
            List<Long> lost = new ArrayList<>(16);
            for (DynamicObject lock : current) {
                if (lockId.equals(lock.getString("lockid"))) {
                    continue;
                }
                long payDetailId = lock.getLong("paydetail");
                String msg = ResManager.loadKDString("发放明细正在进行其他操作（{0}），请稍后再试。", "PayDetailLockHelper_0",
                        "swc-hsas-business");
                failMap.put(payDetailId, MessageFormat.format(msg, lock.getString("operate")));
                lost.add(payDetailId);
            }
            unlockData(lockId, operate, lost);
        }
        return failMap;
    }

    /**
     * Releases the locks that lockId holds for operate on the pay details.
     */
    public static void unlockData(String lockId, String operate, List<Long> payDetailIds) {
        if (payDetailIds == null || payDetailIds.isEmpty()) {
            return;
        }
        QFilter filter = new QFilter("paydetail", "in", payDetailIds);
        filter.and(new QFilter("lockid", "=", lockId));
        filter.and(new QFilter("operate", "=", operate));
        new SWCDataServiceHelper(ENTITY).deleteByFilter(new QFilter[] {filter});
    }
}
