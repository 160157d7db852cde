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
    }

    /** The first plain row of the selected fields that passes the filters, or null. */
    public DynamicObject queryOriginalOne(String fields, QFilter[] filters) {
        DynamicObjectCollection rows = Store.query(entityName, fields, filters, null, 1);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public DynamicObject[] query(String fields, QFilter[] filters) {
        return load(fields, filters);
    }

    public DynamicObject queryOriginalOne(String fields, Object pk) {
        DynamicObjectCollection rows = Store.query(entityName, fields, new QFilter[] {new QFilter("id", "=", pk)}, null, 1);
        return rows.isEmpty() ? null : rows.get(0);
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

    public DynamicObject[] load(String fields, QFilter[] filters) {
        return Store.load(entityName, filters).toArray(new DynamicObject[0]);
    }

    public DynamicObject generateEmptyDynamicObject() {
        return new DynamicObject(Store.type(entityName));
    }

    /** Whether some row passes the filter. */
    public boolean isExists(QFilter filter) {
        return !Store.load(entityName, filter).isEmpty();
    }
}
