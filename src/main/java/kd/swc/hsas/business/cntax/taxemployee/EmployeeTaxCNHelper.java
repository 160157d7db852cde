// Product helper for employees' China personal-tax records (hrpi_employeetaxcn).
package kd.swc.hsas.business.cntax.taxemployee;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import java.util.ArrayList;
import java.util.List;
import kd.bos.list.ListFilterParameter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public final class EmployeeTaxCNHelper {

    public static final String ENTITY = "hrpi_employeetaxcn";
    /** History list of the records (all versions). */
    public static final String HIS_LIST = "hsas_employeetaxcnhislist";

    private EmployeeTaxCNHelper() {
    }

    /** Id of the current record of this employee in this tax unit, or null. */
    public static Long existedEmployeeTaxCnForEmployeeAndTaxUnit(long employeeId, long taxUnitId) {
        if (employeeId == 0L || taxUnitId == 0L) {
            return null;
        }
        QFilter filter = new QFilter("employee.id", "=", employeeId).and(new QFilter("taxunit.id", "=", taxUnitId))
            .and(new QFilter("iscurrentversion", "=", Boolean.TRUE));
        DynamicObject row = new SWCDataServiceHelper(ENTITY).queryOne("id", new QFilter[] {filter});
        return row == null ? null : row.getLong("id");
    }

    /** History list of one employee's records in one tax unit. */
    public static ListShowParameter getEmployeeTaxCNHisListShowParameterForOneEmpoyeeOrTaxUnit(long employeeId,
        long taxUnitId) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId("bos_list");
        parameter.setBillFormId(HIS_LIST);
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        parameter.getListFilterParameter().getQFilters().add(new QFilter("employee.id", "=", employeeId));
        parameter.getListFilterParameter().getQFilters().add(new QFilter("taxunit.id", "=", taxUnitId));
        return parameter;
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
        showParameter.setBillFormId(HIS_LIST);
        showParameter.setFormId("bos_list");
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        List<QFilter> filters = new ArrayList<>(1);
        filters.add(filter);
        showParameter.setListFilterParameter(new ListFilterParameter(filters, null));
        return showParameter;
    }
}
