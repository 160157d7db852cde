/*
 * One step of exporting tax person report records: "prepareData" reads the chosen records from
 * the query entity in the list's order and turns each into the template's columns; "exportdata"
 * writes them to an Excel file, marks the records as sent when markComplete is set, and leaves
 * url, total, complete and progress 100 in the progress dialog's page cache, or errorMsg on failure.
 */
package kd.swc.hsas.business.cntax.exports;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.business.cntax.imports.CnTaxImportHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.cache.SWCPageCache;

public class TaxPersonRecordExportTask implements Runnable {
    private static final Log LOG = LogFactory.getLog(TaxPersonRecordExportTask.class);
    private final RequestContext requestContext;
    protected final TaxDeclareExportConfig config;
    private final String step;

    public TaxPersonRecordExportTask(RequestContext requestContext, TaxDeclareExportConfig config, String step) {
        this.requestContext = requestContext;
        this.config = config;
        this.step = step;
    }

    /** The query entity the records are read from. */
    protected String queryEntity() {
        return "hsas_taxpersonrecordquery";
    }

    /** The entity whose records are marked, and the field and value that mark them complete. */
    protected String[] completeMark() {
        return new String[] {"hsas_taxpersonrecord", "sendstatus", "1"};
    }

    /** Salary item values per record id and item id; person records have none. */
    protected Map<Long, Map<Long, Object>> itemValues(List<Long> ids) {
        return Collections.emptyMap();
    }

    @Override
    public void run() {
        RequestContext.set(requestContext);
        SWCPageCache cache = new SWCPageCache(config.getView());
        try {
            if ("prepareData".equals(step)) {
                try {
                    prepare(cache);
                } catch (Exception e) {
                    LOG.error(getClass().getSimpleName() + " " + step + " error:", e);
                    cache.put("errorMsg", String.valueOf(e.getMessage()));
                } finally {
                    config.setPrepared(true);
                }
            } else {
                while (!config.isPrepared()) {
                    Thread.sleep(100L);
                }
                // A failed prepare step has left its message; there is nothing to export.
                if (cache.get("errorMsg", String.class) == null) {
                    export(cache);
                }
            }
        } catch (Exception e) {
            LOG.error(getClass().getSimpleName() + " " + step + " error:", e);
            cache.put("errorMsg", String.valueOf(e.getMessage()));
        }
    }

    private void prepare(SWCPageCache cache) {
        List<Long> ids = config.getPkIds();
        StringBuilder select = new StringBuilder("id");
        for (String key : config.getFieldKeys()) {
            if (!key.startsWith(TaxDeclareExportConfig.ITEM_PREFIX)) {
                select.append(',').append(key);
            }
        }
        DynamicObject[] records = new SWCDataServiceHelper(queryEntity()).query(select.toString(),
            new QFilter[] {new QFilter("id", "in", ids)}, config.getOrderBy());
        Map<Long, Map<Long, Object>> items = itemValues(ids);
        for (DynamicObject record : records) {
            Map<Long, Object> recordItems = items.getOrDefault(record.getLong("id"), Collections.emptyMap());
            List<String> row = new ArrayList<>(config.getFieldKeys().size());
            for (String key : config.getFieldKeys()) {
                Object value = key.startsWith(TaxDeclareExportConfig.ITEM_PREFIX)
                    ? recordItems.get(Long.valueOf(key.substring(TaxDeclareExportConfig.ITEM_PREFIX.length())))
                    : record.get(key);
                row.add(value instanceof DynamicObject ? ((DynamicObject) value).getString("name")
                    : value == null ? "" : value.toString());
            }
            config.getRows().add(row);
        }
        cache.put("total", records.length);
        cache.put("complete", 0);
    }

    private void export(SWCPageCache cache) {
        List<List<String>> sheet = new ArrayList<>(config.getRows().size() + 1);
        sheet.add(config.getTitles());
        sheet.addAll(config.getRows());
        String url = CnTaxImportHelper.saveWorkbook(queryEntity() + ".xlsx", 0, sheet);
        if (Boolean.TRUE.equals(config.getCustomParam().get("markComplete"))) {
            String[] mark = completeMark();
            SWCDataServiceHelper helper = new SWCDataServiceHelper(mark[0]);
            DynamicObject[] records = helper.query("id," + mark[1], new QFilter[] {new QFilter("id", "in", config.getPkIds())});
            for (DynamicObject record : records) {
                record.set(mark[1], mark[2]);
            }
            helper.save(records);
        }
        cache.put("url", url);
        cache.put("complete", config.getRows().size());
        cache.put("progress", 100);
    }
}
