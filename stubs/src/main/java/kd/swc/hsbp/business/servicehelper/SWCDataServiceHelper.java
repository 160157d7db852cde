// Stand-in for the payroll library's data service of one entity: queries, loads, saves and deletes
// on the host store.
package kd.swc.hsbp.business.servicehelper;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class SWCDataServiceHelper {
    private String entityName;

    public SWCDataServiceHelper(String entityName) {
        this.entityName = entityName;
    }

    public String getEntityName() {
        return entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    private static QFilter[] byId(Object id) {
        return new QFilter[] {new QFilter("id", "=", id)};
    }

    /** Rows of the entity that pass the filters, as full objects. */
    public DynamicObject[] query(String fields, QFilter[] filters) {
        return query(fields, filters, null);
    }

    public DynamicObject[] query(String fields, QFilter[] filters, String orderBy) {
        List<DynamicObject> rows = Store.load(entityName, filters);
        Store.sort(rows, orderBy);
        return rows.toArray(new DynamicObject[0]);
    }

    /** The first row that passes the filters, or null. */
    public DynamicObject queryOne(String fields, QFilter[] filters) {
        DynamicObject[] rows = query(fields, filters);
        return rows.length == 0 ? null : rows[0];
    }

    public DynamicObject queryOne(String fields, Object id) {
        return queryOne(fields, byId(id));
    }

    public DynamicObject queryOne(Object id) {
        return queryOne("", byId(id));
    }

    /** Plain rows of the selected fields, one per entry row when a field lies in an entry. */
    public DynamicObjectCollection queryOriginalCollection(String fields, QFilter[] filters) {
        return Store.query(entityName, fields, filters, null, 0);
    }

    public DynamicObjectCollection queryOriginalCollection(String fields, QFilter[] filters, String orderBy) {
        return Store.query(entityName, fields, filters, orderBy, 0);
    }

    public DynamicObject queryOriginalOne(String fields, QFilter[] filters) {
        DynamicObjectCollection rows = Store.query(entityName, fields, filters, null, 1);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public DynamicObject queryOriginalOne(String fields, Object id) {
        return queryOriginalOne(fields, byId(id));
    }

    public int count(QFilter[] filters) {
        return Store.load(entityName, filters).size();
    }

    public boolean isExists(QFilter[] filters) {
        return count(filters) > 0;
    }

    public boolean isExists(Object id) {
        return isExists(byId(id));
    }

    public DynamicObject generateEmptyDynamicObject() {
        return new DynamicObject(Store.type(entityName));
    }

    public Object saveOne(DynamicObject row) {
        return Store.save(row);
    }

    public Object[] save(DynamicObject[] rows) {
        Object[] ids = new Object[rows.length];
        for (int i = 0; i < rows.length; i++) {
            ids[i] = Store.save(rows[i]);
        }
        return ids;
    }

    public void update(DynamicObject[] rows) {
        save(rows);
    }

    public void updateOne(DynamicObject row) {
        Store.save(row);
    }

    public int deleteByFilter(QFilter[] filters) {
        return Store.delete(entityName, filters);
    }
    public DynamicObject queryOne(String fields, QFilter[] filters, String orderBy) {
        DynamicObject[] rows = query(fields, filters, orderBy);
        return rows.length == 0 ? null : rows[0];
    }

    /** The row with this id, or an empty object of the entity carrying only the id. */
    public DynamicObject generateDynamicObject(Object id, String fields) {
        DynamicObject row = queryOne(fields, id);
        if (row == null) {
            row = generateEmptyDynamicObject();
            row.set("id", id);
        }
        return row;
    }
}
