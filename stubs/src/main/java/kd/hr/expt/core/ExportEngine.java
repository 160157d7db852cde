// Stand-in for the HR export framework's run of one export with a plug-in: the context is set up,
// reference lookups get their filters, and the template rows pass the plug-in before they are written
// (the written rows go to the host log). Scenario keys: "plugin", "refs" (as for the import),
// "rows" (each a list of cells {"key", "val"}), "pkIds" (per row, entity number to pk). With
// "entity" the export queries that entity's stored rows first: a list plug-in adds its select
// fields, the plug-in sees the rows after the query, and the rows are logged as exported.
package kd.hr.expt.core;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.host.Host;
import kd.hr.expt.common.plugin.AfterInitContextArgs;
import kd.hr.expt.common.plugin.BeforeQueryRefBdEventArgs;
import kd.hr.expt.common.plugin.BeforeWriteDataEventArgs;
import kd.hr.expt.common.plugin.HRExportPlugin;

public final class ExportEngine {
    private ExportEngine() {
    }

    @SuppressWarnings("unchecked")
    public static void run(JSONObject sc) throws ReflectiveOperationException {
        HRExportPlugin plugin = (HRExportPlugin) Class.forName(sc.getString("plugin")).getDeclaredConstructor().newInstance();
        AfterInitContextArgs init = new AfterInitContextArgs();
        plugin.afterInitContext(init);
        Host.log("export", "serial", init.getSerialModel());
        if (sc.getString("entity") != null) {
            queryData(plugin, sc.getString("entity"));
        }
        JSONObject refs = sc.getJSONObject("refs");
        if (refs != null) {
            for (String name : refs.keySet()) {
                BeforeQueryRefBdEventArgs e = new BeforeQueryRefBdEventArgs(name, kd.hr.impt.core.ImportEngine.refFilters(refs.getJSONArray(name)), null);
                plugin.beforeQueryRefBd(e);
                Host.log("export", "refFilters " + name, java.util.Arrays.toString(e.getFilters()));
            }
        }
        List<Map<Integer, Map<String, Object>>> rows = new ArrayList<>();
        Map<Integer, Map<String, Object>> pkIds = new LinkedHashMap<>();
        JSONArray in = sc.getJSONArray("rows") == null ? new JSONArray() : sc.getJSONArray("rows");
        for (int r = 0; r < in.size(); r++) {
            Map<Integer, Map<String, Object>> row = new LinkedHashMap<>();
            JSONArray cells = in.getJSONArray(r);
            for (int c = 0; c < cells.size(); c++) {
                row.put(c, new LinkedHashMap<>(cells.getJSONObject(c)));
            }
            rows.add(row);
            JSONArray ids = sc.getJSONArray("pkIds");
            pkIds.put(r, ids == null ? new LinkedHashMap<>() : new LinkedHashMap<>(ids.getJSONObject(r)));
        }
        BeforeWriteDataEventArgs write = new BeforeWriteDataEventArgs(rows, pkIds);
        plugin.beforeWriteData(write);
        for (Map<Integer, Map<String, Object>> row : rows) {
            Host.log("export", "write", new ArrayList<>(row.values()));
        }
    }

    private static void queryData(HRExportPlugin plugin, String entity) {
        kd.bos.form.events.BeforeQueryOfExportEvent query = new kd.bos.form.events.BeforeQueryOfExportEvent(plugin, "id");
        if (plugin instanceof kd.bos.list.plugin.AbstractListPlugin) {
            ((kd.bos.list.plugin.AbstractListPlugin) plugin).beforeQueryOfExport(query);
        }
        Host.log("export", "selectFields", query.getSelectFields());
        List<kd.bos.dataentity.entity.DynamicObject> data = kd.bos.host.Store.load(entity);
        plugin.afterQueryData(new kd.hr.expt.common.plugin.AfterQueryDataEventArgs(data));
        for (kd.bos.dataentity.entity.DynamicObject row : data) {
            Host.log("export", "data", row);
        }
    }
}
