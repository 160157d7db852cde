// Stand-in for the platform's list query description.
package kd.bos.entity.list;

import java.util.ArrayList;
import java.util.List;
import kd.bos.entity.datamodel.ListField;
import kd.bos.orm.query.QFilter;

public class QueryBuilder {
    private boolean selectedAllRows;

    public boolean isSelectedAllRows() {
        return selectedAllRows;
    }

    public void setSelectedAllRows(boolean selectedAllRows) {
        this.selectedAllRows = selectedAllRows;
    }

    private String entityName;

    private List<QFilter> filters = new ArrayList<>();

    private String orderBy;

    private List<ListField> sumFields = new ArrayList<>();

    public String getEntityName() {
        return entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    public List<QFilter> getFilters() {
        return filters;
    }

    public void setFilters(List<QFilter> filters) {
        this.filters = filters;
    }

    public String getOrderBy() {
        return orderBy;
    }

    public void setOrderBy(String orderBy) {
        this.orderBy = orderBy;
    }

    public List<ListField> getSumFields() {
        return sumFields;
    }

    public void setSumFields(List<ListField> sumFields) {
        this.sumFields = sumFields;
    }
}
