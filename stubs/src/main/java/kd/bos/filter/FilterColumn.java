// Stand-in for the platform's filter panel column: its field and default values.
package kd.bos.filter;

public class FilterColumn {
    private final String fieldName;
    private Object[] defaultValues;

    public FilterColumn(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setDefaultValues(Object... values) {
        this.defaultValues = values;
    }

    public Object[] getDefaultValues() {
        return defaultValues;
    }
}
