// Stand-in for the platform's Excel sheet handler: it is given each parsed row of the first sheet;
// getRowCount is the number of rows of the sheet.
package kd.bos.impt;

import java.util.Map;

public abstract class SheetHandler {
    private int rowCount;

    public abstract void handleRow(ParsedRow row);

    public int getRowCount() {
        return rowCount;
    }

    void setRowCount(int rowCount) {
        this.rowCount = rowCount;
    }

    /** One row: its zero-based number and its non-empty cells by column index. */
    public static class ParsedRow {
        private final int rowNum;
        private final Map<Integer, String> data;

        public ParsedRow(int rowNum, Map<Integer, String> data) {
            this.rowNum = rowNum;
            this.data = data;
        }

        public int getRowNum() {
            return rowNum;
        }

        public Map<Integer, String> getData() {
            return data;
        }

        public boolean isEmpty() {
            return data.isEmpty();
        }
    }
}
