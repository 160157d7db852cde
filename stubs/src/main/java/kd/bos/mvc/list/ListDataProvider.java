// Stand-in for the platform's list data provider: one page of plain rows of the list's entity that
// pass the list's filters, in its order. A plug-in may replace it with a subclass.
package kd.bos.mvc.list;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.list.QueryBuilder;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class ListDataProvider {
    private String entity;
    private List<QFilter> filters;
    private String orderBy;
    private String fields;
    private final QueryBuilder queryBuilder = new QueryBuilder();

    /** Host: the list this provider serves. */
    public void hostSetup(String entity, List<QFilter> filters, String orderBy, String fields) {
        this.entity = entity;
        this.fields = fields;
        this.filters = filters;
        this.orderBy = orderBy;
    }

    public DynamicObjectCollection getData(int start, int limit) {
        DynamicObjectCollection all = Store.query(entity, fields, filters.toArray(new QFilter[0]), orderBy, 0);
        DynamicObjectCollection page = new DynamicObjectCollection(all.getDynamicObjectType(), null);
        for (int i = start; i < all.size() && i < start + limit; i++) {
            DynamicObject row = all.get(i);
            page.add(row);
        }
        return page;
    }

    public QueryBuilder getQueryBuilder() {
        return queryBuilder;
    }
}
