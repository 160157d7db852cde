// Stand-in for the payroll library's domain service of employees' China tax records (hrpi_employeetaxcn).
package kd.swc.hsbp.business.service.domain.employee;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public final class IEmployeeTaxCNDomainService {
    private static final IEmployeeTaxCNDomainService INSTANCE = new IEmployeeTaxCNDomainService();

    private IEmployeeTaxCNDomainService() {
    }

    public static IEmployeeTaxCNDomainService getInstance() {
        return INSTANCE;
    }

    /** The first record that passes the filters, with the selected fields, or null. */
    public DynamicObject queryOriginalOne(String fields, QFilter[] filters) {
        DynamicObjectCollection rows = Store.query("hrpi_employeetaxcn", fields, filters, null, 1);
        return rows.isEmpty() ? null : rows.get(0);
    }
}
