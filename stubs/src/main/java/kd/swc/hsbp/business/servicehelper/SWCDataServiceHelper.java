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

    /** The whole row with this id, with its entries, or null. */
    public DynamicObject loadSingle(Object id) {
        List<DynamicObject> rows = Store.load(entityName, byId(id));
        return rows.isEmpty() ? null : rows.get(0);
    }

    /** Full rows that pass the filters. */
    public DynamicObject[] loadDynamicObjectArray(QFilter[] filters) {
        return query("", filters);
    }

    /** Full rows with these ids. */
    public DynamicObject[] loadDynamicObjectArray(Object[] ids) {
        return query(ids);
    }

    public DynamicObject[] query(Object[] ids) {
        return query("", new QFilter[] {new QFilter("id", "in", ids)});
    }

    public DynamicObjectCollection queryOriginalCollection(String fields, QFilter filter) {
        return queryOriginalCollection(fields, new QFilter[] {filter});
    }
    public DynamicObject loadOne(String fields, QFilter[] filters) {
        return queryOne(fields, filters);
    }

    public DynamicObject[] load(String fields, QFilter[] filters) {
        return query(fields, filters);
    }

    /** Plain rows of the selected fields, as an array. */
    public DynamicObject[] queryOriginalArray(String fields, QFilter[] filters) {
        return Store.query(entityName, fields, filters, null, 0).toArray(new DynamicObject[0]);
    }

    /** At most top rows that pass the filters, in the given order. */
    public DynamicObject[] query(String fields, QFilter[] filters, String orderBy, int top) {
        DynamicObject[] rows = query(fields, filters, orderBy);
        return top > 0 && rows.length > top ? java.util.Arrays.copyOf(rows, top) : rows;
    }

    /** Number of distinct values of a field among the rows of an entity that pass the filters. */
    public int count(String entity, String field, QFilter[] filters, kd.bos.orm.query.WithDistinctable distinct) {
        return (int) Store.load(entity, filters).stream().map(row -> row.get(field)).distinct().count();
    }

    /** The selected fields of the rows that pass the filters, as a data set. */
    public kd.bos.algo.DataSet queryDataSet(String algoKey, String fields, QFilter[] filters) {
        return queryDataSet(algoKey, fields, filters, null);
    }

    /** Rows of the entity that pass the filters, as full objects. */
    public DynamicObject[] query(QFilter[] filters) {
        return query("", filters);
    }

    /** The selected fields of the rows that pass the filters, in the given order, as a data set. */
    public kd.bos.algo.DataSet queryDataSet(String algoKey, String fields, QFilter[] filters, String orderBy) {
        List<DynamicObject> rows = Store.load(entityName, filters);
        Store.sort(rows, orderBy);
        List<kd.bos.algo.Row> out = new java.util.ArrayList<>();
        for (DynamicObject row : rows) {
            java.util.Map<String, Object> values = new java.util.HashMap<>();
            for (String name : fields.split(",")) {
                Object v = row.get(name.trim());
                values.put(name.trim().toLowerCase(), v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v);
            }
            out.add(new kd.bos.algo.Row(values));
        }
        return new kd.bos.algo.DataSet(out);
    }

    public DynamicObject[] load(String fields, QFilter[] filters, String orderBy) {
        return query(fields, filters, orderBy);
    }

    /** Plain rows of the selected fields, as queryOriginalCollection does. */
    public DynamicObjectCollection queryColl(String fields, QFilter[] filters, String orderBy) {
        return queryOriginalCollection(fields, filters, orderBy);
    }

    /** The first plain row of the selected fields in the given order, or null. */
    public DynamicObject queryOriginalOne(String fields, QFilter[] filters, String orderBy) {
        DynamicObjectCollection rows = Store.query(entityName, fields, filters, orderBy, 1);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public Object[] save(DynamicObjectCollection rows) {
        return save(rows.toArray(new DynamicObject[0]));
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

    /** The first row that passes the filters, whole, or null. */
    public DynamicObject queryOne(QFilter[] filters) {
        return queryOne("", filters);
    }

    /** A new row of one of the entity's entries. */
    public DynamicObject generateEmptyEntryDynamicObject(String entryKey) {
        return generateEmptyDynamicObject().getDynamicObjectCollection(entryKey).addNew();
    }
}
