// Stand-in for the payroll SDK's import error: where in the sheet it is (row, column or -1), the
// field it concerns, the cell value, its type and its message.
package kd.sdk.swc.hsbp.business.extpoint.customimport.model;

public class ParseError {
    private final int rowIndex;
    private final int colIndex;
    private final String colName;
    private final String fieldKey;
    private final Object value;
    private final String errorType;
    private final String errorMsg;

    public ParseError(int rowIndex, int colIndex, String colName, String fieldKey, Object value, String errorType,
        String errorMsg) {
        this.rowIndex = rowIndex;
        this.colIndex = colIndex;
        this.colName = colName;
        this.fieldKey = fieldKey;
        this.value = value;
        this.errorType = errorType;
        this.errorMsg = errorMsg;
    }

    public int getRowIndex() {
        return rowIndex;
    }

    public String getErrorType() {
        return errorType;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    @Override
    public String toString() {
        return "row " + rowIndex + (colIndex >= 0 ? " col " + colIndex : "") + (fieldKey == null ? "" : " " + fieldKey)
            + " " + errorType + ": " + errorMsg;
    }
}
