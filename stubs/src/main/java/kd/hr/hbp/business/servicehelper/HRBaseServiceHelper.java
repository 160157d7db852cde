// Stand-in for the HR library's data service of one entity, on the host store.
package kd.hr.hbp.business.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

public class HRBaseServiceHelper {
    private final SWCDataServiceHelper helper;

    public HRBaseServiceHelper(String entityName) {
        this.helper = new SWCDataServiceHelper(entityName);
    }

    public DynamicObject[] query(String fields, QFilter[] filters) {
        return helper.query(fields, filters);
    }

    public DynamicObject queryOriginalOne(String fields, Object pkId) {
        return helper.queryOriginalOne(fields, pkId);
    }
}
