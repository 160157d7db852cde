// Host stand-in for the HR import engine running one import: for each base data field it queries
// the referred rows, matches every imported row's value (by number, name or number_name), builds
// the data entities and saves them, letting the import plug-in act at each of those points. Rows
// whose field matches nothing are reported and not saved.
package kd.bos.host;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.impt.common.dto.ImportBillData;
import kd.hr.impt.common.plugin.AfterF7MatchedEventArgs;
import kd.hr.impt.common.plugin.AfterQueryRefBdEventArgs;
import kd.hr.impt.common.plugin.BeforeCallOperationEventArgs;
import kd.hr.impt.common.plugin.BeforeQueryRefBdEventArgs;
import kd.hr.impt.common.plugin.HRImportPlugin;

public final class ImportHost {
    private ImportHost() {
    }

    /** Imports rows of entity; refs maps each base data field to the entity it refers to. */
    public static void run(String pluginClass, String entity, Map<String, String> refs, List<JSONObject> rows) {
        HRImportPlugin plugin = Host.newInstance(pluginClass, "import plug-in");
        String source = "import " + entity;
        List<ImportBillData> bills = new ArrayList<>();
        for (JSONObject row : rows) {
            JSONObject data = new JSONObject();
            data.put(entity, row);
            bills.add(new ImportBillData(data));
        }
        Map<String, DynamicObject[]> queried = new LinkedHashMap<>();
        for (Map.Entry<String, String> ref : refs.entrySet()) {
            String field = ref.getKey();
            Set<Object> values = new LinkedHashSet<>();
            String attr = "number";
            for (JSONObject row : rows) {
                JSONObject cell = row.getJSONObject(field);
                if (cell != null) {
                    attr = attrOf(cell);
                    values.add(cell.getString(attr));
                }
            }
            Set<String> selects = new LinkedHashSet<>();
            selects.add("id");
            selects.add(attr);
            BeforeQueryRefBdEventArgs before = new BeforeQueryRefBdEventArgs(field, selects,
                new QFilter[] {new QFilter(attr, "in", new ArrayList<>(values))});
            plugin.beforeQueryRefBd(before);
            DynamicObject[] datas = Store.load(ref.getValue(), before.getFilters()).toArray(new DynamicObject[0]);
            plugin.afterQueryRefBd(new AfterQueryRefBdEventArgs(field, datas, bills));
            queried.put(field, datas);
        }
        List<DynamicObject> built = new ArrayList<>();
        int rowNo = 0;
        for (JSONObject row : rows) {
            rowNo++;
            DynamicObject obj = new DynamicObject(Store.type(entity));
            boolean ok = true;
            for (Map.Entry<String, Object> value : row.entrySet()) {
                if (!(value.getValue() instanceof JSONObject)) {
                    obj.set(value.getKey(), Store.convert(obj.getDataEntityType().getProperty(value.getKey()), value.getKey(), value.getValue()));
                }
            }
            for (Map.Entry<String, DynamicObject[]> q : queried.entrySet()) {
                JSONObject cell = row.getJSONObject(q.getKey());
                if (cell == null) {
                    continue;
                }
                String attr = attrOf(cell);
                List<DynamicObject> candidates = new ArrayList<>();
                for (DynamicObject d : q.getValue()) {
                    if (String.valueOf(d.get(attr)).equals(cell.getString(attr))) {
                        candidates.add(d);
                    }
                }
                AfterF7MatchedEventArgs matched = new AfterF7MatchedEventArgs(q.getKey(), row, candidates);
                plugin.afterF7Matched(matched);
                if (matched.getBaseDataDys() == null || matched.getBaseDataDys().isEmpty()) {
                    Host.log(source, "row " + rowNo + " failed", q.getKey() + " " + cell.getString(attr) + " matches no data");
                    ok = false;
                    break;
                }
                obj.set(q.getKey(), matched.getBaseDataDys().get(0));
            }
            if (ok) {
                built.add(obj);
            }
        }
        DynamicObject[] objs = built.toArray(new DynamicObject[0]);
        plugin.beforeCallOperation(new BeforeCallOperationEventArgs(objs));
        for (DynamicObject obj : objs) {
            Store.save(obj);
        }
        Host.log(source, "saved", objs.length + " of " + rows.size());
    }

    private static String attrOf(JSONObject cell) {
        String attr = cell.getString("$imptattr");
        return attr == null || "number_name".equals(attr) ? "number" : attr;
    }

    /**
     * Runs an import validator on rows of one entity, as the import engine does once the rows are
     * parsed: each row is a bill of sheet "Sheet1" starting at row 2; its errors go to the log.
     */
    public static void validate(String validatorClass, String entity, List<JSONObject> rows) {
        kd.hr.impt.core.validate.AbstractValidateHandler validator = Host.newInstance(validatorClass, "validator");
        List<ImportBillData> bills = new ArrayList<>();
        int rowNo = 2;
        for (JSONObject row : rows) {
            JSONObject data = new JSONObject();
            data.put(entity, row);
            bills.add(new ImportBillData(entity, data, null, "Sheet1", rowNo, rowNo));
            rowNo++;
        }
        kd.hr.impt.common.dto.ImportLog log = new kd.hr.impt.common.dto.ImportLog();
        validator.validate(bills, log);
        Host.log("import " + entity, "validated", log.getRowErrors().size() + " errors in " + rows.size() + " rows");
    }
}
