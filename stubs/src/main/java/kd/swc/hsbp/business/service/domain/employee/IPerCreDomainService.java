// Stand-in for the payroll library's domain service of personal credentials (hrpi_percre).
package kd.swc.hsbp.business.service.domain.employee;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

public interface IPerCreDomainService {
    static IPerCreDomainService getInstance() {
        return (fields, filters) -> new SWCDataServiceHelper("hrpi_percre").queryOriginalCollection(fields, filters)
            .toArray(new DynamicObject[0]);
    }

    DynamicObject[] queryOriginalArray(String fields, QFilter[] filters);
}
