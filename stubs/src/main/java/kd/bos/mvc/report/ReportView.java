// Stand-in for the platform's report view. Refreshing runs the query: the filter is built from
// the form's fields, each report plug-in may refuse it (verifyQuery) and then adds to it
// (beforeQuery); the rows of the entity named "reportEntity" in the metadata that pass the filter's
// query filters fill the report list, each cell passing through packageData; afterQuery ends it.
// A report without "reportEntity" reads its own entity's rows that its "filter" parameter selects.
package kd.bos.mvc.report;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.FormShowParameter;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.host.Metadata;
import kd.bos.host.Store;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.report.IReportView;
import kd.bos.report.ReportList;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.report.plugin.ReportViewPluginProxy;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.report.ReportTaskResult;
import kd.bos.form.control.Control;

public class ReportView extends FormView implements IReportView {
    private ReportQueryParam lastQuery;

    public ReportView(FormShowParameter showParameter, Metadata.FormMeta meta, FormView parent) {
        super(showParameter, meta, parent);
    }

    /** Host: the query that ran last, or null. */
    public ReportQueryParam getLastQuery() {
        return lastQuery;
    }

    @Override
    public void refresh() {
        ReportQueryParam param = new ReportQueryParam();
        FilterInfo filter = param.getFilter();
        DynamicObject data = model.getDataEntity();
        for (IDataEntityProperty p : data.getDataEntityType().getProperties()) {
            if (!(p instanceof DynamicCollectionProperty) && !"id".equals(p.getName())) {
                filter.addFilterItem(p.getName(), data.get(p.getName()));
            }
        }
        for (AbstractFormPlugin p : new ArrayList<>(plugins)) {
            if (p instanceof AbstractReportFormPlugin && !((AbstractReportFormPlugin) p).verifyQuery(param)) {
                log("query", "refused");
                return;
            }
        }
        each(p -> {
            if (p instanceof AbstractReportFormPlugin) {
                ((AbstractReportFormPlugin) p).beforeQuery(param);
            }
        });
        Map<String, Object> detail = new LinkedHashMap<>();
        detail.put("filter", param.getFilter().toString());
        detail.put("customParam", param.getCustomParam());
        log("query", detail);
        lastQuery = param;
        loadRows(param);
        each(p -> {
            if (p instanceof AbstractReportFormPlugin) {
                ((AbstractReportFormPlugin) p).afterQuery(param);
            }
        });
    }

    private void loadRows(ReportQueryParam param) {
        String entity = meta == null ? null : meta.raw.getString("reportEntity");
        ReportList list = getControl("reportlistap");
        if (list == null) {
            return;
        }
        List<DynamicObject> rows;
        if (entity == null) {
            // A report without a query entity reads its own entity's rows that the serialized
            // QFilter of its "filter" parameter selects.
            Object filter = showParameter.getCustomParam("filter");
            QFilter qFilter = filter == null ? null : SerializationUtils.fromJsonString((String) filter, QFilter.class);
            rows = new ArrayList<>(Store.load(getEntityId(), qFilter));
        } else {
            rows = Store.load(entity, param.getFilter().getQFilters().toArray(new QFilter[0]));
        }
        list.getReportModel().getRows().clear();
        list.getReportModel().getRows().addAll(rows);
        list.getReportModel().setReportTaskResult(new ReportTaskResult(rows));
        ReportViewPluginProxy proxy = (ReportViewPluginProxy) getService(FormViewPluginProxy.class);
        for (DynamicObject row : rows) {
            for (IDataEntityProperty p : row.getDataEntityType().getProperties()) {
                PackageDataEvent evt = new PackageDataEvent(new ReportColumn(p.getName()), row, row.get(p.getName()));
                proxy.firePackageData(evt);
                list.firePackageData(evt);
            }
        }
        log("rows", rows.size());
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T> T getService(Class<T> type) {
        if (type == FormViewPluginProxy.class) {
            return (T) new ReportViewPluginProxy(plugins);
        }
        return super.getService(type);
    }

    @Override
    protected Control createControl(String key) {
        if ("reportlistap".equals(key)) {
            return new ReportList();
        }
        return super.createControl(key);
    }
}
