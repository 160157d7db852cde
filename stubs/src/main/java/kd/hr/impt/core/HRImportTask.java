// Stand-in for the HR import engine, started as a background task: params "entity" (the target),
// "plugin" (an HRImportPlugin), "sheet" and "rows" (each {"opType": "new"|"update", "pkId", "data"}
// with base data cells as objects of the values typed, such as {"number": "X"}). It matches base
// data cells through the plug-in's events, runs the validators the plug-in set, and saves the rows
// without errors after beforeCallOperation.
package kd.hr.impt.core;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.hr.impt.common.dto.ImportBillData;
import kd.hr.impt.common.dto.ImportLog;
import kd.hr.impt.common.enu.ValidatorOrderEnum;
import kd.hr.impt.common.plugin.AfterF7MatchedEventArgs;
import kd.hr.impt.common.plugin.AfterQueryRefBdEventArgs;
import kd.hr.impt.common.plugin.BeforeCallOperationEventArgs;
import kd.hr.impt.common.plugin.BeforeInitValidatorEventArgs;
import kd.hr.impt.common.plugin.BeforeQueryRefBdEventArgs;
import kd.hr.impt.common.plugin.HRImportPlugin;
import kd.hr.impt.core.validate.AbstractValidateHandler;

public class HRImportTask extends AbstractTask {
    @Override
    public void execute(RequestContext requestContext, Map<String, Object> params) {
        String entity = (String) params.get("entity");
        String sheet = params.get("sheet") == null ? "Sheet1" : (String) params.get("sheet");
        HRImportPlugin plugin;
        try {
            plugin = (HRImportPlugin) Class.forName((String) params.get("plugin")).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create import plug-in " + params.get("plugin"), e);
        }
        BeforeInitValidatorEventArgs validatorArgs = new BeforeInitValidatorEventArgs();
        plugin.beforeInitValidator(validatorArgs);
        MainEntityType type = Store.type(entity);
        ImportLog log = new ImportLog();
        List<ImportBillData> bills = new ArrayList<>();
        int excelIndex = 2;
        for (Object o : JSON.parseArray(JSON.toJSONString(params.get("rows")))) {
            JSONObject row = (JSONObject) o;
            JSONObject data = row.getJSONObject("data");
            data.put("$excelIndex", excelIndex);
            ImportBillData bill = new ImportBillData(entity, data, row.getLong("pkId"), row.getString("opType"), sheet, excelIndex);
            for (String field : new ArrayList<>(data.keySet())) {
                IDataEntityProperty p = type.getProperty(field);
                if (p instanceof BasedataProp && data.get(field) instanceof JSONObject) {
                    match(plugin, bill, data, field, ((BasedataProp) p).getBaseEntityId(), log);
                }
            }
            bills.add(bill);
            excelIndex++;
        }
        for (ValidatorOrderEnum order : Arrays.asList(ValidatorOrderEnum.BEFORE, ValidatorOrderEnum.AFTER)) {
            for (AbstractValidateHandler handler : validatorArgs.getValidators().values()) {
                if (handler.setValidatorRole() == order) {
                    handler.validate(bills, log);
                }
            }
        }
        List<DynamicObject> objects = new ArrayList<>();
        for (ImportBillData bill : bills) {
            if (!log.failed(bill.getStartIndex())) {
                objects.add(toObject(type, bill));
            }
        }
        Map<String, OperateOption> options = new LinkedHashMap<>();
        options.put("save", OperateOption.create());
        plugin.beforeCallOperation(new BeforeCallOperationEventArgs(options, objects.toArray(new DynamicObject[0])));
        List<Object> ids = new ArrayList<>();
        for (DynamicObject object : objects) {
            ids.add(Store.save(object));
        }
        Map<String, Object> detail = new LinkedHashMap<>();
        detail.put("saved", ids);
        detail.put("failed", bills.size() - objects.size());
        detail.put("option", options.get("save").getVariables());
        Host.log("import", "done " + entity, detail);
    }

    /** Matches a base data cell by its id, else its number, else its name; the other values typed stay in its JSON. */
    private static void match(HRImportPlugin plugin, ImportBillData bill, JSONObject data, String field, String baseEntity,
        ImportLog log) {
        JSONObject typed = data.getJSONObject(field);
        BeforeQueryRefBdEventArgs query = new BeforeQueryRefBdEventArgs(field, new java.util.LinkedHashSet<>(), null);
        query.setBaseDataName(baseEntity);
        plugin.beforeQueryRefBd(query);
        List<QFilter> filters = new ArrayList<>(query.getFilters() == null ? new ArrayList<>() : Arrays.asList(query.getFilters()));
        String key = typed.containsKey("id") ? "id" : typed.containsKey("number") ? "number" : "name";
        filters.add(new QFilter(key, "=", typed.get(key)));
        DynamicObject[] found = Store.load(baseEntity, filters.toArray(new QFilter[0])).toArray(new DynamicObject[0]);
        AfterQueryRefBdEventArgs queried = new AfterQueryRefBdEventArgs(field, found, new ArrayList<>());
        queried.setBaseDataName(baseEntity);
        plugin.afterQueryRefBd(queried);
        AfterF7MatchedEventArgs matched = new AfterF7MatchedEventArgs(field, bill.getData().getJSONObject(bill.getMainEntityId()),
            new ArrayList<>(Arrays.asList(found)));
        plugin.afterF7Matched(matched);
        if (matched.getBaseDataDys().size() != 1) {
            log.writeRowLog(bill.getSheetName(), bill.getStartIndex(), bill.getEndIndex(), bill.getStartIndex(),
                field + (matched.getBaseDataDys().isEmpty() ? " 未匹配到数据。" : " 匹配到多条数据。"));
            return;
        }
        JSONObject json = new JSONObject(new LinkedHashMap<>(typed));
        json.put("id", matched.getBaseDataDys().get(0).getPkValue());
        bill.putBaseDataJson(field, json);
        data.put(field, json);
    }

    private static DynamicObject toObject(MainEntityType type, ImportBillData bill) {
        DynamicObject object = "update".equals(bill.getOpType()) && Store.find(type.getName(), bill.getPkId()) != null
            ? Store.copy(Store.find(type.getName(), bill.getPkId())) : new DynamicObject(type);
        JSONObject data = bill.getData().getJSONObject(bill.getMainEntityId());
        for (String field : data.keySet()) {
            IDataEntityProperty p = type.getProperty(field);
            Object v = data.get(field);
            if (p == null || field.startsWith("$")) {
                continue;
            }
            object.set(field, v instanceof JSONObject ? Store.reference(((BasedataProp) p).getBaseEntityId(),
                ((JSONObject) v).get("id")) : Store.convert(p, field, v));
        }
        return object;
    }
}
