// Stand-in for the HR library's data service of one entity: queries on the host store.
package kd.hr.hbp.business.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

public class HRBaseServiceHelper {
    private final String entityName;
    public HRBaseServiceHelper(String entityName) {
        this.entityName = entityName;
        this.helper = new SWCDataServiceHelper(entityName);
    }

    /** The first plain row of the selected fields that passes the filters, or null. */
    public DynamicObject queryOriginalOne(String fields, QFilter[] filters) {
        DynamicObjectCollection rows = Store.query(entityName, fields, filters, null, 1);
        return rows.isEmpty() ? null : rows.get(0);
    }

    private final SWCDataServiceHelper helper;

    public DynamicObject[] query(String fields, QFilter[] filters) {
        return helper.query(fields, filters);
    }

    public DynamicObject queryOriginalOne(String fields, Object pkId) {
        return helper.queryOriginalOne(fields, pkId);
    }
}
