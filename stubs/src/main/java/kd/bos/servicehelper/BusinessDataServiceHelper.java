// Stand-in for the platform's business data service: loads full rows from the host store.
package kd.bos.servicehelper;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public final class BusinessDataServiceHelper {
    private BusinessDataServiceHelper() {
    }

    /**
     * This stub ignores the fields argument and returns the whole stored row, while the platform
     * loads only the listed properties.
     */
    public static DynamicObject loadSingle(Object pk, String entity, String fields) {
        List<DynamicObject> rows = Store.load(entity, new QFilter("id", "=", pk));
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static DynamicObject loadSingle(Object pk, String entity) {
        return loadSingle(pk, entity, "");
    }

    public static DynamicObject[] load(String entity, String fields, QFilter[] filters) {
        return Store.load(entity, filters).toArray(new DynamicObject[0]);
    }

    public static DynamicObject[] load(Object[] pks, DynamicObjectType type) {
        return Store.load(type.getName(), new QFilter("id", "in", pks)).toArray(new DynamicObject[0]);
    }

    public static DynamicObject newDynamicObject(String entity) {
        return new DynamicObject(Store.type(entity));
    }
    /** Points each reference whose id was set under "<field>_id" at the stored row with that id. */
    public static void loadRefence(DynamicObject[] rows, kd.bos.entity.MainEntityType type) {
        for (DynamicObject row : rows) {
            for (kd.bos.dataentity.metadata.IDataEntityProperty p : type.getProperties()) {
                if (p instanceof kd.bos.entity.property.BasedataProp && row.getDataEntityType().getProperty(p.getName() + "_id") != null) {
                    Object id = row.get(p.getName() + "_id");
                    row.set(p.getName(), id == null || Long.valueOf(0L).equals(id) ? null
                        : kd.bos.host.Store.reference(((kd.bos.entity.property.BasedataProp) p).getBaseEntityId(), id));
                }
            }
        }
    }

    /** References of host rows resolve from the store when read, so loading them ahead is already done. */
    public static void loadRefence(DynamicObject[] rows, DynamicObjectType type) {
    }

    public static DynamicObject[] load(String entity, String fields, QFilter[] filters, String orderBy) {
        List<DynamicObject> rows = Store.load(entity, filters);
        Store.sort(rows, orderBy);
        return rows.toArray(new DynamicObject[0]);
    }
    /**
     * There is no cache here: each call reads the store again, just as loadSingle does.
     */
    public static DynamicObject loadSingleFromCache(Object pk, String entity) {
        return loadSingle(pk, entity);
    }
}
