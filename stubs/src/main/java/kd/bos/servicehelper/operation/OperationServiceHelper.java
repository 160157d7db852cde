// Stand-in for the platform's server-side operation service: runs an operation on stored rows.
// An operation the user holds no permission for fails; one with service plug-ins runs them
// (kd.bos.host.OpServices), and a "donothing" operation changes nothing.
package kd.bos.servicehelper.operation;

import java.util.Arrays;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.Host;

public final class OperationServiceHelper {
    private OperationServiceHelper() {
    }

    public static OperationResult executeOperate(String operationKey, String entity, Object[] pks, OperateOption option) {
        OperationResult result = new OperationResult();
        boolean allowed = Host.allowed(entity, operationKey);
        result.setSuccess(allowed);
        if (allowed) {
            result = kd.bos.host.OpServices.run(entity, operationKey, kd.bos.host.OpServices.load(entity, pks), option,
                accepted -> new OperationResult());
            if (result.getSuccessPkIds().isEmpty() && result.getAllErrorInfo().isEmpty()) {
                result.getSuccessPkIds().addAll(Arrays.asList(pks));
            }
        } else {
            result.setMessage("no permission: " + entity + "/" + operationKey);
        }
        result.setBillCount(result.getSuccessPkIds().size());
        Host.log(entity, "executeOperate " + operationKey, result.toString());
        return result;
    }

    /**
     * Runs an operation on data entities: save stores them, submit and audit also set their bill
     * status ("B", "C"); the user needs the operation's permission.
     */
    public static OperationResult executeOperate(String operationKey, String entity,
        kd.bos.dataentity.entity.DynamicObject[] rows, OperateOption option) {
        OperationResult result = new OperationResult();
        if (!Host.allowed(entity, operationKey)) {
            result.setSuccess(false);
            result.setMessage("no permission: " + entity + "/" + operationKey);
        } else {
            for (kd.bos.dataentity.entity.DynamicObject row : rows) {
                if ("submit".equals(operationKey) || "audit".equals(operationKey)) {
                    String field = row.getDataEntityType().getProperty("billstatus") != null
                        || row.containsProperty("billstatus") ? "billstatus" : "status";
                    row.set(field, "submit".equals(operationKey) ? "B" : "C");
                }
                result.getSuccessPkIds().add(kd.bos.host.Store.save(row));
            }
        }
        result.setBillCount(result.getSuccessPkIds().size());
        Host.log(entity, "executeOperate " + operationKey, result.toString());
        return result;
    }
}
