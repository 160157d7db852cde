// Stand-in for the platform's list data provider: one page of plain rows of the list's entity that
// pass the list's filters, in its order, with the list's columns as values. A plug-in may replace it
// with a subclass.
package kd.bos.mvc.list;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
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
    public void hostSetup(String entity, List<QFilter> filters, String orderBy) {
        this.entity = entity;
        this.filters = filters;
        this.orderBy = orderBy;
    }

    /** Host: the fields a page row holds (null for every field of the entity). */
    public void hostFields(String fields) {
        this.fields = fields;
    }

    public DynamicObjectCollection getData(int start, int limit) {
        DynamicObjectCollection all = Store.query(entity, fields, filters.toArray(new QFilter[0]), orderBy, 0);
        // Page rows are of the list's own entity type, as the platform builds them.
        MainEntityType pageType = new MainEntityType(entity);
        for (IDataEntityProperty p : all.getDynamicObjectType().getProperties()) {
            pageType.addProperty(p);
        }
        DynamicObjectCollection page = new DynamicObjectCollection(pageType, null);
        for (int i = start; i < all.size() && i < start + limit; i++) {
            DynamicObject row = new DynamicObject(pageType);
            row.hostValues().putAll(all.get(i).hostValues());
            page.add(row);
        }
        return page;
    }

    public QueryBuilder getQueryBuilder() {
        return queryBuilder;
    }

    /** Whether a select-all query only needs primary keys. */
    protected boolean isOnlyPK4SelectedAllRows() {
        return false;
    }
}
