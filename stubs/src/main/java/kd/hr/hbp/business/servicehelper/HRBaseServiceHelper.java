// Stand-in for the HR library's data service of one entity, on the host store.
package kd.hr.hbp.business.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class HRBaseServiceHelper {
    private final String entityName;

    public HRBaseServiceHelper(String entityName) {
        this.entityName = entityName;
    }

    public static HRBaseServiceHelper create(String entityName) {
        return new HRBaseServiceHelper(entityName);
    }

    public DynamicObject[] load(String fields, QFilter[] filters) {
        return Store.load(entityName, filters).toArray(new DynamicObject[0]);
    }

    public DynamicObjectCollection queryOriginalCollection(String fields, QFilter[] filters) {
        return Store.query(entityName, fields, filters, null, 0);
    }

    public DynamicObject queryOriginalOne(String fields, Object pk) {
        DynamicObjectCollection rows = Store.query(entityName, fields, new QFilter[] {new QFilter("id", "=", pk)}, null, 1);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public DynamicObject generateEmptyDynamicObject() {
        return new DynamicObject(Store.type(entityName));
    }
    /** The first plain row of the selected fields that passes the filters, or null. */
    public DynamicObject queryOriginalOne(String fields, QFilter[] filters) {
        DynamicObjectCollection rows = Store.query(entityName, fields, filters, null, 1);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public DynamicObject[] query(String fields, QFilter[] filters) {
        return load(fields, filters);
    }
}
