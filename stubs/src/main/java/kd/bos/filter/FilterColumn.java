// Stand-in for the platform's filter panel column: a field and its default value.
package kd.bos.filter;

public class FilterColumn {
    private String fieldName;
    private Object defaultValue;

    public FilterColumn(String fieldName, Object defaultValue) {
        this.fieldName = fieldName;
        this.defaultValue = defaultValue;
    }

    public String getFieldName() {
        return fieldName;
    }

    public Object getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(Object defaultValue) {
        this.defaultValue = defaultValue;
    }

    /** Several default values at once, as a multi-value filter holds them. */
    public void setDefaultValues(Object... values) {
        this.defaultValue = new java.util.ArrayList<>(java.util.Arrays.asList(values));
    }

    public void setDefaultValues(java.util.List<?> values) {
        this.defaultValue = values == null ? null : new java.util.ArrayList<>(values);
    }

    /**
     * Host: a column of a list's filter panel, of the kind its field has: base data fields
     * ("org.name") give a CommonBaseDataFilterColumn, others a CommonFilterColumn.
     */
    public static FilterColumn of(String fieldName, Object defaultValue, kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType type) {
        String head = fieldName.contains(".") ? fieldName.substring(0, fieldName.indexOf('.')) : fieldName;
        if (type.getProperty(head) instanceof kd.bos.entity.property.BasedataProp) {
            return new CommonBaseDataFilterColumn(fieldName, defaultValue);
        }
        return new CommonFilterColumn(fieldName, defaultValue);
    }

    private Object[] defaultValues;

    public FilterColumn(String fieldName) {
        this.fieldName = fieldName;
    }

    public Object[] getDefaultValues() {
        return defaultValues;
    }

    public void setDefaultValue(String value) {
        this.defaultValue = value;
        this.defaultValues = value == null ? null : new Object[] {value};
    }

    public FilterColumn() {
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }
}
