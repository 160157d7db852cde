/*
 * Helpers for employee tax information (hrpi_employeetaxcn), whose rows are versions of one
 * employee's tax data at one tax unit.
 */
package kd.swc.hsas.business.cntax.taxemployee;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.ShowType;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public final class EmployeeTaxCNHelper {

    private EmployeeTaxCNHelper() {
    }

    /**
     * The history list of the selected records: every version of each selected record's employee
     * and tax unit, opened in a new main tab. With no ids the list matches nothing.
     */
    public static ListShowParameter getEmployeeTaxCNHisListShowParameter(List<Long> pkIds) {
        QFilter filter = null;
        if (pkIds != null && !pkIds.isEmpty()) {
            DynamicObject[] records = new HRBaseServiceHelper("hrpi_employeetaxcn")
                .query("id,employee,taxunit", new QFilter[] {new QFilter("id", "in", pkIds)});
            for (DynamicObject record : records) {
                QFilter pair = new QFilter("employee.id", "=", record.getLong("employee.id"))
                    .and(new QFilter("taxunit.id", "=", record.getLong("taxunit.id")));
                filter = filter == null ? pair : filter.or(pair);
            }
        }
        if (filter == null) {
            filter = new QFilter("id", "in", new ArrayList<Long>(0));
        }
        ListShowParameter showParameter = new ListShowParameter();
        showParameter.setBillFormId("hsas_employeetaxcnhis");
        showParameter.setFormId("bos_list");
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        List<QFilter> filters = new ArrayList<>(1);
        filters.add(filter);
        showParameter.setListFilterParameter(new ListFilterParameter(filters, null));
        return showParameter;
    }
}
