// Stand-in for the HR import engine's event before it queries the base data a field refers to.
package kd.hr.impt.common.plugin;

import java.util.Set;

import kd.bos.orm.query.QFilter;

public class BeforeQueryRefBdEventArgs {
    private final String fieldId;
    private final Set<String> selectFields;
    private QFilter[] filters;

    public BeforeQueryRefBdEventArgs(String fieldId, Set<String> selectFields, QFilter[] filters) {
        this.fieldId = fieldId;
        this.selectFields = selectFields;
        this.filters = filters;
    }

    public String getFieldId() {
        return fieldId;
    }

    public Set<String> getSelectFields() {
        return selectFields;
    }

    public QFilter[] getFilters() {
        return filters;
    }

    public void setFilters(QFilter[] filters) {
        this.filters = filters;
    }
}
