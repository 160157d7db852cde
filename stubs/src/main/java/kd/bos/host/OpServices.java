// Host stand-in: runs the operation service plug-ins that an entity's form metadata names for an
// operation ("opPlugins": {"<operation key>": ["<class>", ...]}), as the platform's operation
// service does: the plug-ins add validators, the validators refuse rows (reported as failed, with
// the reason), and the rest go through the plug-ins' transaction events around the host's own work.
package kd.bos.host;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;

public final class OpServices {
    private OpServices() {
    }

    /** The plug-in classes that the entity's metadata names for the operation; empty when none. */
    private static List<String> plugins(String entity, String operationKey) {
        Metadata.FormMeta meta = Metadata.form(entity);
        JSONObject all = meta == null ? null : meta.raw.getJSONObject("opPlugins");
        JSONArray names = all == null ? null : all.getJSONArray(operationKey);
        return names == null ? new ArrayList<>() : names.toJavaList(String.class);
    }

    /** The stored rows of the ids, as copies; ids with no row are left out. */
    public static List<DynamicObject> load(String entity, Object[] ids) {
        List<DynamicObject> rows = new ArrayList<>();
        for (Object id : ids) {
            DynamicObject row = Store.find(entity, id);
            if (row != null) {
                rows.add(Store.copy(row));
            }
        }
        return rows;
    }

    /**
     * Runs the operation on the rows: with no plug-ins, just the host's work; else the validators
     * first, then beginOperationTransaction, the host's work on the accepted rows, and
     * afterExecuteOperationTransaction. Accepted rows count as succeeded, refused ones as failed, and all
     * of them as the result's bill count.
     */
    public static OperationResult run(String entity, String operationKey, List<DynamicObject> rows, OperateOption option,
        Function<List<DynamicObject>, OperationResult> work) {
        List<String> names = plugins(entity, operationKey);
        if (names.isEmpty()) {
            return work.apply(rows);
        }
        OperateOption opt = option == null ? OperateOption.create() : option;
        List<AbstractOperationServicePlugIn> plugins = new ArrayList<>();
        AddValidatorsEventArgs validators = new AddValidatorsEventArgs();
        for (String name : names) {
            AbstractOperationServicePlugIn plugin = Host.newInstance(name, "operation plug-in");
            plugin.setOption(opt);
            plugin.onAddValidators(validators);
            plugins.add(plugin);
        }
        Map<Object, String> refused = new LinkedHashMap<>();
        ExtendedDataEntity[] extended = rows.stream().map(ExtendedDataEntity::new).toArray(ExtendedDataEntity[]::new);
        for (AbstractValidator validator : validators.getValidators()) {
            validator.run(operationKey, extended, opt).forEach(refused::putIfAbsent);
        }
        List<DynamicObject> accepted = new ArrayList<>();
        for (DynamicObject row : rows) {
            if (!refused.containsKey(row.getPkValue())) {
                accepted.add(row);
            }
        }
        DynamicObject[] data = accepted.toArray(new DynamicObject[0]);
        if (data.length > 0) {
            plugins.forEach(p -> p.beginOperationTransaction(new BeginOperationTransactionArgs(operationKey, data)));
        }
        OperationResult result = work.apply(accepted);
        if (data.length > 0) {
            plugins.forEach(p -> p.afterExecuteOperationTransaction(new AfterOperationArgs(operationKey, data)));
        }
        for (DynamicObject row : accepted) {
            if (row.getPkValue() != null && !result.getSuccessPkIds().contains(row.getPkValue())) {
                result.getSuccessPkIds().add(row.getPkValue());
            }
        }
        refused.forEach((id, message) -> result.addErrorInfo(new OperateErrorInfo("", message, id)));
        result.setSuccess(refused.isEmpty());
        result.setBillCount(rows.size());
        return result;
    }
}
