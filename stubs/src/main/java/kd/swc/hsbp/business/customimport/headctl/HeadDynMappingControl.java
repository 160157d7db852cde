// Stand-in for the payroll library's header mapping control of a custom import: the sheet that
// was read (its header names by column and its data rows) and which columns the import template
// maps to which import fields (with the field's id).
package kd.swc.hsbp.business.customimport.headctl;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class HeadDynMappingControl {
    private Map<Integer, String> headers = new LinkedHashMap<>();
    private Map<Integer, String> colToField = new LinkedHashMap<>();
    private Map<String, Long> fieldIds = new LinkedHashMap<>();
    private List<List<String>> rows = new ArrayList<>();

    public Map<Integer, String> getHeaders() {
        return headers;
    }

    public void setHeaders(Map<Integer, String> headers) {
        this.headers = headers;
    }

    public Map<Integer, String> getColToField() {
        return colToField;
    }

    public void setColToField(Map<Integer, String> colToField) {
        this.colToField = colToField;
    }

    public Map<String, Long> getFieldIds() {
        return fieldIds;
    }

    public void setFieldIds(Map<String, Long> fieldIds) {
        this.fieldIds = fieldIds;
    }

    public List<List<String>> getRows() {
        return rows;
    }

    public void setRows(List<List<String>> rows) {
        this.rows = rows;
    }

    /** The import fields some column is mapped to. */
    public Set<String> getHasMappedImpFields() {
        return new LinkedHashSet<>(colToField.values());
    }

    /** The columns no field is mapped to, with their header names. */
    public Map<Integer, String> getUnmappedColumns() {
        Map<Integer, String> unmapped = new LinkedHashMap<>();
        headers.forEach((col, name) -> {
            if (!colToField.containsKey(col)) {
                unmapped.put(col, name);
            }
        });
        return unmapped;
    }
}
