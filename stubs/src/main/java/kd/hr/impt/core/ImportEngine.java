// Stand-in for the HR import framework's run of one import, as the host starts it with a plug-in:
// validators are set up and run, reference lookups get their filters, the imported bills become
// objects of the entity, the plug-in sees them before the operation, and the operation saves them.
// Scenario keys: "plugin", "entity", "op" (default save), "rows" ([{pkId, sheet, start, end, data}]),
// "refs" (base data name to default filters as [[field, op, value], ...]).
package kd.hr.impt.core;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;
import kd.hr.impt.common.dto.ImportBillData;
import kd.hr.impt.common.dto.ImportLog;
import kd.hr.impt.common.enu.ValidatorOrderEnum;
import kd.hr.impt.common.plugin.BeforeCallOperationEventArgs;
import kd.hr.impt.common.plugin.BeforeInitValidatorEventArgs;
import kd.hr.impt.common.plugin.BeforeQueryRefBdEventArgs;
import kd.hr.impt.common.plugin.HRImportPlugin;
import kd.hr.impt.core.validate.AbstractValidateHandler;

public final class ImportEngine {
    private ImportEngine() {
    }

    public static void run(JSONObject sc) throws ReflectiveOperationException {
        HRImportPlugin plugin = (HRImportPlugin) Class.forName(sc.getString("plugin")).getDeclaredConstructor().newInstance();
        String entity = sc.getString("entity");
        List<ImportBillData> bills = new ArrayList<>();
        JSONArray rows = sc.getJSONArray("rows") == null ? new JSONArray() : sc.getJSONArray("rows");
        for (Object o : rows) {
            JSONObject r = (JSONObject) o;
            JSONObject data = new JSONObject();
            data.put(entity, r.getJSONObject("data"));
            bills.add(new ImportBillData(entity, data, r.get("pkId"), r.getString("sheet"), r.getIntValue("start"),
                r.getIntValue("end")));
        }
        BeforeInitValidatorEventArgs init = new BeforeInitValidatorEventArgs();
        plugin.beforeInitValidator(init);
        ImportLog log = new ImportLog();
        init.getValidators().forEach((slot, handler) -> {
            ValidatorOrderEnum role = handler.setValidatorRole();
            Host.log("import", "validator " + slot, role.name());
            if (role != ValidatorOrderEnum.IGNORE) {
                handler.validate(bills, log);
            }
        });
        JSONObject refs = sc.getJSONObject("refs");
        if (refs != null) {
            for (String name : refs.keySet()) {
                BeforeQueryRefBdEventArgs e = new BeforeQueryRefBdEventArgs(name, refFilters(refs.getJSONArray(name)), null);
                plugin.beforeQueryRefBd(e);
                Host.log("import", "refFilters " + name, java.util.Arrays.toString(e.getFilters()));
            }
        }
        List<Object> objects = new ArrayList<>();
        for (ImportBillData bill : bills) {
            DynamicObject obj = Store.build(entity, bill.getData().getJSONObject(entity));
            obj.set("id", Store.convert(null, "id", bill.getPkId()));
            objects.add(obj);
        }
        Map<String, String> ops = new LinkedHashMap<>();
        ops.put(entity, sc.getString("op") == null ? "save" : sc.getString("op"));
        Map<String, OperateOption> options = new LinkedHashMap<>();
        BeforeCallOperationEventArgs call = new BeforeCallOperationEventArgs(objects.toArray(), bills, ops, options);
        plugin.beforeCallOperation(call);
        options.forEach((k, option) -> Host.log("import", "option " + k, option.getVariables()));
        List<Object> saved = new ArrayList<>();
        for (Object o : call.getDynamicObjects()) {
            saved.add(Store.save((DynamicObject) o));
        }
        Host.log("import", ops.get(entity) + " " + entity, saved);
    }

    /** The default filters of one base data in a scenario's "refs", given as [[field, op, value], ...]; the export engine reads them too. */
    public static QFilter[] refFilters(JSONArray spec) {
        List<QFilter> filters = new ArrayList<>();
        for (Object f : spec) {
            JSONArray a = (JSONArray) f;
            filters.add(new QFilter(a.getString(0), a.getString(1), a.get(2)));
        }
        return filters.toArray(new QFilter[0]);
    }
}
