// Stand-in for the platform's list data provider: loads one page of the list's rows (the stored
// rows of its entity that pass its filters, in its order) from the host store into a collection of
// the list's own type (so a provider may add properties to it), each carrying its 1-based position
// in the page as fseq, and totals the sum fields over
// every row the query finds. A plug-in may replace it with a subclass.
package kd.bos.mvc.list;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.datamodel.ListField;
import kd.bos.entity.list.QueryBuilder;
import kd.bos.entity.list.SummaryResult;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;

public class ListDataProvider {
    private QueryBuilder queryBuilder = new QueryBuilder();

    public QueryBuilder getQueryBuilder() {
        return queryBuilder;
    }

    public void setQueryBuilder(QueryBuilder queryBuilder) {
        this.queryBuilder = queryBuilder;
    }

    /** Host: the list this provider serves. */
    public void hostSetup(String entity, List<QFilter> filters, String orderBy) {
        queryBuilder.setEntityName(entity);
        queryBuilder.setFilters(filters);
        queryBuilder.setOrderBy(orderBy);
    }

    /** Whether a select-all loads only primary keys. */
    protected boolean isOnlyPK4SelectedAllRows() {
        return false;
    }

    /** Rows start to start + limit of the query (all from start when limit is negative). */
    public DynamicObjectCollection getData(int start, int limit) {
        List<DynamicObject> rows = Store.load(queryBuilder.getEntityName(),
            queryBuilder.getFilters().toArray(new QFilter[0]));
        Store.sort(rows, queryBuilder.getOrderBy());
        DynamicObjectType type = new MainEntityType(queryBuilder.getEntityName());
        type.getProperties().addAll(Store.type(queryBuilder.getEntityName()).getProperties());
        DynamicObjectCollection page = new DynamicObjectCollection(type, null);
        int end = limit < 0 || start + limit < 0 ? rows.size() : Math.min(rows.size(), start + limit);
        for (int i = Math.max(0, start); i < end; i++) {
            DynamicObject row = new DynamicObject(type);
            for (Map.Entry<String, Object> e : rows.get(i).hostValues().entrySet()) {
                row.hostValues().put(e.getKey(), e.getValue());
            }
            row.hostValues().put("fseq", i - start + 1);
            page.add(row);
        }
        return page;
    }

    /** One total per sum field, over every row of the query as this provider loads them. */
    public List<SummaryResult> getSummaryResults() {
        DynamicObjectCollection rows = getData(0, -1);
        List<SummaryResult> results = new ArrayList<>();
        for (ListField field : queryBuilder.getSumFields()) {
            BigDecimal total = BigDecimal.ZERO;
            for (DynamicObject row : rows) {
                Object v = row.get(field.getKey());
                if (v instanceof BigDecimal) {
                    total = total.add((BigDecimal) v);
                }
            }
            results.add(new SummaryResult(field.getKey().replace('.', '_'), total));
        }
        return results;
    }

    private String fields;

    /** Host: the fields a page row holds (null for every field of the entity). */
    public void hostFields(String fields) {
        this.fields = fields;
    }

    /** The filters in force, as a list of the caller's own. */
    public List<QFilter> getQFilters() {
        return new ArrayList<>(queryBuilder.getFilters());
    }

    /** Number of rows the query finds. */
    public int getBillDataCount() {
        return getData(0, -1).size();
    }

    /** The list's fields that page rows hold (the primary key first). */
    public List<ListField> getListFields() {
        List<ListField> out = new ArrayList<>();
        String all = fields == null ? "id" : fields;
        for (String f : all.split(",")) {
            out.add(new ListField(f.trim()));
        }
        return out;
    }

    /** The type of the list's entity. */
    public DynamicObjectType getEntityType() {
        return Store.type(queryBuilder.getEntityName());
    }

    private List<ListField> listFields;

    private List<ListField> keyFields;

    /** Narrows the fields a page row holds. */
    public void setListFields(List<ListField> listFields) {
        this.listFields = listFields;
        java.util.List<String> keys = new java.util.ArrayList<>();
        listFields.forEach(f -> keys.add(f.getFieldName()));
        fields = String.join(",", keys);
    }

    public void setKeyFields(List<ListField> keyFields) {
        this.keyFields = keyFields;
    }

    /** Every row of the query, with number formats for the decimal fields of the list's entity. */
    public kd.bos.entity.list.QueryResult getQueryResult() {
        DynamicObjectCollection rows = getData(0, -1);
        List<kd.bos.entity.datamodel.FmtField> fields = new ArrayList<>();
        for (kd.bos.dataentity.metadata.IDataEntityProperty p : Store.type(queryBuilder.getEntityName()).getProperties()) {
            if (p instanceof kd.bos.entity.property.DecimalProp) {
                fields.add(new kd.bos.entity.datamodel.FmtField((kd.bos.entity.property.DecimalProp) p, p.getName(), ""));
            }
        }
        return new kd.bos.entity.list.QueryResult(rows, new kd.bos.entity.NumberFormatProvider(fields, rows));
    }
}
