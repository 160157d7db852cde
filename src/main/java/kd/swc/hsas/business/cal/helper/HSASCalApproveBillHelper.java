// Helpers of salary approval bills (hsas_approvebill): payroll group permission per bill, pay
// details of calculation persons, the bill's tasks, payroll groups and default name, and the
// checked save of a newly built bill, and the lock of newly created bills.
package kd.swc.hsas.business.cal.helper;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.util.SWCStringUtils;

public class HSASCalApproveBillHelper {
    private static final String BILL_ENTITY = "hsas_approvebill";

    /**
     * For each bill id, whether the user holds the permission item on every payroll group the bill
     * covers (its comma-joined "payrollgroups"); null when the user holds it on all groups.
     */
    public static Map<Long, Boolean> validateGrpPerm(String appId, String permItemId, List<Long> billIds) {
        Set<Long> permGroupIds = SWCPermissionServiceHelper.getPayrollGrpSetByPermItem(appId, BILL_ENTITY, permItemId);
        if (permGroupIds == null) {
            return null;
        }
        Map<Long, Boolean> result = new HashMap<>(billIds.size());
        DynamicObject[] bills = new SWCDataServiceHelper(BILL_ENTITY).query("id,payrollgroups",
                new QFilter[]{new QFilter("id", "in", billIds)});
        for (DynamicObject bill : bills) {
            boolean hasPerm = true;
            String groups = bill.getString("payrollgroups");
            for (String group : SWCStringUtils.isBlank(groups) ? new String[0] : groups.split(",")) {
                hasPerm &= permGroupIds.contains(Long.valueOf(group.trim()));
            }
            result.put(bill.getLong("id"), hasPerm);
        }
        return result;
    }

    /** The pay details (hsas_paydetail) of each calculation person that are not abandoned. */
    public static Map<Long, Set<Long>> queryPayDetails(Set<Long> calPersonIds) {
        Map<Long, Set<Long>> result = new HashMap<>(calPersonIds.size());
        QFilter filter = new QFilter("calpersonid", "in", calPersonIds);
        filter.and(new QFilter("abandonedstatus", "=", Boolean.FALSE));
        DynamicObjectCollection rows = new SWCDataServiceHelper("hsas_paydetail")
                .queryOriginalCollection("id,calpersonid", new QFilter[]{filter});
        for (DynamicObject row : rows) {
            result.computeIfAbsent(row.getLong("calpersonid"), k -> new LinkedHashSet<>()).add(row.getLong("id"));
        }
        return result;
    }

    /**
     * Saves newly built bills once each has calculation rows; a bill without any is refused, and
     * the result lists it with the reason.
     */
    public static OperationResult saveData(DynamicObject[] bills) {
        OperationResult result = new OperationResult();
        SWCDataServiceHelper helper = new SWCDataServiceHelper(BILL_ENTITY);
        for (DynamicObject bill : bills) {
            if (bill.getDynamicObjectCollection("calentryentity").isEmpty()) {
                result.addErrorInfo(new OperateErrorInfo("", ResManager.loadKDString("薪资明细不能为空。",
                        "HSASCalApproveBillHelper_0", "swc-hsas-business"), bill.getPkValue()));
                continue;
            }
            result.getSuccessPkIds().add(helper.saveOne(bill));
        }
        result.setSuccess(result.getAllErrorInfo().isEmpty());
        result.setBillCount(result.getSuccessPkIds().size());
        return result;
    }

    /** The name a new bill gets: the org's name, the bill kind and the day, e.g. "华东公司薪资审批单20240131". */
    public String createDefaultBillName(String orgName, Date date) {
        return (orgName == null ? "" : orgName) + ResManager.loadKDString("薪资审批单", "HSASCalApproveBillHelper_1",
                "swc-hsas-business") + new SimpleDateFormat("yyyyMMdd").format(date);
    }

    /** Puts the comma-joined task ids into the bill's multi-select "caltasks". */
    public static void setCalTasks(DynamicObject bill, String calTaskIds) {
        DynamicObjectCollection tasks = bill.getDynamicObjectCollection("caltasks");
        tasks.clear();
        for (String id : calTaskIds.split(",")) {
            tasks.addNew().set("fbasedataid_id", Long.valueOf(id.trim()));
        }
    }

    /** The distinct payroll groups of the tasks, comma-joined in task order. */
    public static String getPayRollGroupStrByTaskId(Set<Long> calTaskIds) {
        Set<Long> groups = new LinkedHashSet<>();
        for (DynamicObject task : new SWCDataServiceHelper("hsas_calpayrolltask").queryOriginalCollection(
                "id,payrollgroup.id", new QFilter[]{new QFilter("id", "in", calTaskIds)})) {
            long group = task.getLong("payrollgroup.id");
            if (group != 0L) {
                groups.add(group);
            }
        }
        StringJoiner joiner = new StringJoiner(",");
        groups.forEach(g -> joiner.add(String.valueOf(g)));
        return joiner.toString();
    }

    public static void setPayRollGroups(DynamicObject bill, String payRollGroupIds) {
        bill.set("payrollgroups", payRollGroupIds);
    }

    /** Locks the newly created bills (lockstatus "1") so their calculation rows stay as approved. */
    public static void updateBillLockStatus(List<String> billNos) {
        if (billNos == null || billNos.isEmpty()) {
            return;
        }
        SWCDataServiceHelper helper = new SWCDataServiceHelper(BILL_ENTITY);
        DynamicObject[] bills = helper.query("id,lockstatus", new QFilter[]{new QFilter("billno", "in", billNos)});
        for (DynamicObject bill : bills) {
            bill.set("lockstatus", "1");
        }
        helper.save(bills);
    }
}
