// Stand-in for the platform's list data provider: reads one page of the list's rows from the host
// store, each carrying its 1-based position in the page as fseq.
package kd.bos.mvc.list;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class ListDataProvider {
    private String entity;
    private QFilter[] filters;
    private String orderBy;

    /** Host: what the list shows. */
    public void hostSetup(String entity, QFilter[] filters, String orderBy) {
        this.entity = entity;
        this.filters = filters;
        this.orderBy = orderBy;
    }

    public DynamicObjectCollection getData(int start, int limit) {
        List<DynamicObject> rows = Store.load(entity, filters);
        Store.sort(rows, orderBy);
        DynamicObjectCollection page = new DynamicObjectCollection(Store.type(entity), null);
        for (int i = start; i < rows.size() && i < start + limit; i++) {
            DynamicObject row = rows.get(i);
            row.set("fseq", i - start + 1);
            page.add(row);
        }
        return page;
    }
}
