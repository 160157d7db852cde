// Stand-in for the HR import framework's event before referenced base data are looked up.
package kd.hr.impt.common.plugin;

import kd.bos.orm.query.QFilter;
import java.util.Set;

public class BeforeQueryRefBdEventArgs {
    private String baseDataName;
    private String fieldId;
    private java.util.Set<String> selectFields;
    private QFilter[] filters;
    private String extParams;

    public BeforeQueryRefBdEventArgs(String baseDataName, QFilter[] filters, String extParams) {
        this.baseDataName = baseDataName;
        this.filters = filters;
        this.extParams = extParams;
    }

    public String getBaseDataName() {
        return baseDataName;
    }

    public QFilter[] getFilters() {
        return filters;
    }

    public void setFilters(QFilter[] filters) {
        this.filters = filters;
    }

    public String getExtParams() {
        return extParams;
    }
    /** The event of a field's reference lookup: the field, the selected fields and the filters. */
    public BeforeQueryRefBdEventArgs(String fieldId, java.util.Set<String> selectFields, QFilter[] filters) {
        this(null, filters, null);
        this.fieldId = fieldId;
        this.selectFields = selectFields;
    }

    public String getFieldId() {
        return fieldId;
    }

    public java.util.Set<String> getSelectFields() {
        return selectFields;
    }

    public void setBaseDataName(String baseDataName) {
        this.baseDataName = baseDataName;
    }
}
