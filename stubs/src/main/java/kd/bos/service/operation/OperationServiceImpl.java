// Stand-in for the platform's operation service run on the server side: an operation on stored rows of an entity
// runs its service plug-ins (kd.bos.host.OpServices); delete removes the rows, state operations set their status,
// and other operations change nothing more.
package kd.bos.service.operation;

import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.Host;
import kd.bos.host.OpServices;
import kd.bos.host.Store;

public class OperationServiceImpl {

    public OperationResult localInvokeOperation(String operationKey, String entityNumber, Object[] ids,
        OperateOption option) {
        List<DynamicObject> rows = OpServices.load(entityNumber, ids);
        OperationResult result = OpServices.run(entityNumber, operationKey, rows, option,
            accepted -> onStore(operationKey, entityNumber, rows.size() == accepted.size() ? ids
                : accepted.stream().map(DynamicObject::getPkValue).toArray()));
        Host.log("operationService " + entityNumber, operationKey, result.toString());
        return result;
    }

    private OperationResult onStore(String operationKey, String entityNumber, Object[] ids) {
        OperationResult result = new OperationResult();
        for (Object id : ids) {
            DynamicObject row = Store.find(entityNumber, id);
            if (row == null) {
                OperateErrorInfo error = new OperateErrorInfo();
                error.setMessage(id + "：数据已不存在。");
                result.addErrorInfo(error);
                continue;
            }
            if ("delete".equals(operationKey)) {
                Store.deleteIds(entityNumber, java.util.Collections.singletonList(id));
            } else if ("audit".equals(operationKey) || "unaudit".equals(operationKey) || "submit".equals(operationKey)) {
                DynamicObject copy = Store.copy(row);
                copy.set("status", "audit".equals(operationKey) ? "C" : "submit".equals(operationKey) ? "B" : "A");
                Store.save(copy);
            }
            result.getSuccessPkIds().add(id);
        }
        result.setSuccess(result.getAllErrorInfo().isEmpty());
        result.setBillCount(result.getSuccessPkIds().size());
        return result;
    }

    /** Runs an operation on the given objects: save stores them, other operations change nothing; the options are logged. */
    public OperationResult localInvokeOperation(String operationKey, DynamicObject[] objects, OperateOption option) {
        OperationResult result = new OperationResult();
        for (DynamicObject obj : objects) {
            result.getSuccessPkIds().add("save".equals(operationKey) ? Store.save(obj) : obj.getPkValue());
        }
        result.setSuccess(true);
        result.setBillCount(result.getSuccessPkIds().size());
        Host.log("operationService " + (objects.length == 0 ? "" : objects[0].getDataEntityType().getName()), operationKey,
            result + (option == null || option.getVariables().isEmpty() ? "" : " option=" + option.getVariables()));
        return result;
    }
}
