// Stand-in for the platform's ORM: counts rows of the host store.
package kd.bos.orm;

import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class ORM {
    public static ORM create() {
        return new ORM();
    }

    public int count(String algoKey, String entityName, QFilter[] filters) {
        return Store.load(entityName, filters).size();
    }

    /** The rows from start on, at most limit of them, of the selected fields. */
    public kd.bos.algo.DataSet queryDataSet(String algoKey, String entity, String fields, QFilter[] filters,
        String orderBy, int start, int limit) {
        String selected = fields.replaceAll("\\s*,\\s*", ",").trim();
        kd.bos.dataentity.entity.DynamicObjectCollection all = Store.query(entity, selected, filters, orderBy, 0);
        java.util.List<kd.bos.algo.Row> rows = new java.util.ArrayList<>();
        for (int i = start; i < all.size() && rows.size() < limit; i++) {
            java.util.Map<String, Object> values = new java.util.HashMap<>(all.get(i).hostValues());
            rows.add(new kd.bos.algo.Row(values));
        }
        return new kd.bos.algo.DataSet(rows);
    }
}
