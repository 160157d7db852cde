// Stand-in for the payroll SDK's imported bill: the sheet rows it spans (raw cells by column and
// mapped field values by field key), its primary key, the matched employee and its errors.
package kd.sdk.swc.hsbp.business.extpoint.customimport.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class SWCImportBillData {
    private final Object pkId;
    private final int startIndex;
    private final List<Map<Integer, String>> rows = new ArrayList<>();
    private final List<Map<String, Object>> rowValues = new ArrayList<>();
    private final List<ParseError> parseErrors = new ArrayList<>();
    private Long employeeId;

    public SWCImportBillData(Object pkId, int startIndex) {
        this.pkId = pkId;
        this.startIndex = startIndex;
    }

    /** Host: adds one sheet row to the bill. */
    public void addRow(Map<Integer, String> cells, Map<String, Object> values) {
        rows.add(cells);
        rowValues.add(values);
    }

    public Object getPkId() {
        return pkId;
    }

    public int getStartIndex() {
        return startIndex;
    }

    public int getEndIndex() {
        return startIndex + rows.size() - 1;
    }

    /** The raw cells of each sheet row, by column index. */
    public List<Map<Integer, String>> getRows() {
        return rows;
    }

    /** The mapped field values of each sheet row, by field key. */
    public List<Map<String, Object>> getRowValues() {
        return rowValues;
    }

    public Long getEmployeeId() {
        return employeeId;
    }

    public void setEmployeeId(Long employeeId) {
        this.employeeId = employeeId;
    }

    public void addParseError(ParseError error) {
        parseErrors.add(error);
    }

    public boolean hasError() {
        return !parseErrors.isEmpty();
    }

    public List<ParseError> getParseErrors() {
        return parseErrors;
    }
}
