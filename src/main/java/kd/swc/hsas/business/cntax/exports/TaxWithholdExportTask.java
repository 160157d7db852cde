/*
 * One step of exporting tax withholding declaration records: the same two steps as the person
 * report export, read from hsas_taxwithholdquery, with the salary item values of each declaration's
 * entry, and marking the declarations as declared when markComplete is set.
 */
package kd.swc.hsas.business.cntax.exports;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

public class TaxWithholdExportTask extends TaxPersonRecordExportTask {

    public TaxWithholdExportTask(RequestContext requestContext, TaxDeclareExportConfig config, String step) {
        super(requestContext, config, step);
    }

    @Override
    protected String queryEntity() {
        return "hsas_taxwithholdquery";
    }

    @Override
    protected String[] completeMark() {
        return new String[] {"hsas_taxwithholddcl", "declarestatus", "1"};
    }

    @Override
    protected Map<Long, Map<Long, Object>> itemValues(List<Long> ids) {
        Map<Long, Map<Long, Object>> result = new HashMap<>(ids.size());
        DynamicObject[] records = new SWCDataServiceHelper("hsas_taxwithholddcl")
            .query("id,entryentity", new QFilter[] {new QFilter("id", "in", ids)});
        for (DynamicObject record : records) {
            Map<Long, Object> values = new HashMap<>(8);
            for (DynamicObject entry : record.getDynamicObjectCollection("entryentity")) {
                values.put(entry.getLong("salaryitem.id"), entry.get("value"));
            }
            result.put(record.getLong("id"), values);
        }
        return result;
    }
}
