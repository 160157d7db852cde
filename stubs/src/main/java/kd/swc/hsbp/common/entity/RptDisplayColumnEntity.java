// Stand-in for the payroll library's report column node: a column (or a group of columns) of a
// report display scheme, with its field, caption, alias, layout and child nodes.
package kd.swc.hsbp.common.entity;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class RptDisplayColumnEntity {
    private String fieldValue;
    private String fieldName;
    private String fieldAlias;
    private String fieldType;
    private String alignment;
    private int columnWidth;
    private String secondaryHeader;
    private List<RptDisplayColumnEntity> children;
    private final Map<String, Object> customParams = new LinkedHashMap<>();

    public String getFieldValue() {
        return fieldValue;
    }

    public void setFieldValue(String fieldValue) {
        this.fieldValue = fieldValue;
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getFieldAlias() {
        return fieldAlias;
    }

    public void setFieldAlias(String fieldAlias) {
        this.fieldAlias = fieldAlias;
    }

    public String getFieldType() {
        return fieldType;
    }

    public void setFieldType(String fieldType) {
        this.fieldType = fieldType;
    }

    public String getAlignment() {
        return alignment;
    }

    public void setAlignment(String alignment) {
        this.alignment = alignment;
    }

    public int getColumnWidth() {
        return columnWidth;
    }

    public void setColumnWidth(int columnWidth) {
        this.columnWidth = columnWidth;
    }

    public String getSecondaryHeader() {
        return secondaryHeader;
    }

    public void setSecondaryHeader(String secondaryHeader) {
        this.secondaryHeader = secondaryHeader;
    }

    public List<RptDisplayColumnEntity> getChildren() {
        return children;
    }

    public void setChildren(List<RptDisplayColumnEntity> children) {
        this.children = children;
    }

    public void addCustomParam(String key, Object value) {
        customParams.put(key, value);
    }

    public Object getCustomParamValue(String key) {
        return customParams.get(key);
    }

    @Override
    public String toString() {
        return fieldValue + (children == null || children.isEmpty() ? "" : children.toString());
    }
}
