// Stand-in for the HR export engine, started as a background task: params "entity", "plugin" (an
// HRExportPlugin), "ids" and "columns" (template column keys). Base data columns offer the rows
// their query (after beforeQueryRefBd) returns; each exported row's cells are the stored values,
// blank for columns the entity does not store, and are logged after beforeWriteData.
package kd.hr.expt.core;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.bos.schedule.executor.AbstractTask;
import kd.hr.expt.common.plugin.BeforeQueryRefBdEventArgs;
import kd.hr.expt.common.plugin.BeforeWriteDataEventArgs;
import kd.hr.expt.common.plugin.HRExportPlugin;

public class HRExportTask extends AbstractTask {
    @SuppressWarnings("unchecked")
    @Override
    public void execute(RequestContext requestContext, Map<String, Object> params) {
        String entity = (String) params.get("entity");
        HRExportPlugin plugin;
        try {
            plugin = (HRExportPlugin) Class.forName((String) params.get("plugin")).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create export plug-in " + params.get("plugin"), e);
        }
        MainEntityType type = Store.type(entity);
        List<String> columns = (List<String>) params.get("columns");
        for (String column : columns) {
            IDataEntityProperty p = type.getProperty(column);
            if (p instanceof BasedataProp) {
                String base = ((BasedataProp) p).getBaseEntityId();
                BeforeQueryRefBdEventArgs args = new BeforeQueryRefBdEventArgs(base, null);
                plugin.beforeQueryRefBd(args);
                List<Object> offered = new ArrayList<>();
                for (DynamicObject row : Store.load(base, args.getFilters())) {
                    offered.add(row.getString("number"));
                }
                Host.log("export", "refBd " + base, offered);
            }
        }
        List<Map<Integer, Map<String, Object>>> rows = new ArrayList<>();
        Map<Integer, Map<String, Object>> pkIds = new LinkedHashMap<>();
        for (Object id : (List<Object>) params.get("ids")) {
            DynamicObject record = Store.find(entity, Store.convert(null, "id", id));
            Map<Integer, Map<String, Object>> cells = new LinkedHashMap<>();
            for (int c = 0; c < columns.size(); c++) {
                Map<String, Object> cell = new LinkedHashMap<>();
                String key = columns.get(c);
                IDataEntityProperty p = type.getProperty(key);
                Object v = record == null || p == null ? "" : record.get(key);
                cell.put("key", key);
                cell.put("val", v instanceof DynamicObject ? ((DynamicObject) v).getString("number") : v == null ? "" : String.valueOf(v));
                cells.put(c, cell);
            }
            Map<String, Object> pk = new LinkedHashMap<>();
            pk.put(entity, Store.convert(null, "id", id));
            pkIds.put(rows.size(), pk);
            rows.add(cells);
        }
        plugin.beforeWriteData(new BeforeWriteDataEventArgs(rows, pkIds));
        for (int i = 0; i < rows.size(); i++) {
            List<Object> values = new ArrayList<>();
            rows.get(i).values().forEach(cell -> values.add(cell.get("val")));
            Host.log("export", "row " + (i + 1), values);
        }
    }
}
