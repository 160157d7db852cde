// Stand-in for the HR library's data service of one entity: queries on the host store.
package kd.hr.hbp.business.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import java.util.List;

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

    public static HRBaseServiceHelper create(String entityName) {
        return new HRBaseServiceHelper(entityName);
    }

    /** The first whole row that passes the filter, or null. */
    public DynamicObject loadDynamicObject(QFilter filter) {
        List<DynamicObject> rows = Store.load(entityName, filter);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public DynamicObjectCollection queryOriginalCollection(String fields, QFilter[] filters) {
        return Store.query(entityName, fields, filters, null, 0);
    }
}
