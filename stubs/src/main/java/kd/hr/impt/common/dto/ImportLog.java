// Stand-in for the HR import framework's import log: row errors go to the host log.
package kd.hr.impt.common.dto;

import java.util.ArrayList;
import java.util.List;

import kd.bos.host.Host;

public class ImportLog {
    private final List<String> rowErrors = new ArrayList<>();

    public void writeRowLog(String sheetName, int startIndex, int endIndex, String message) {
        String line = sheetName + " " + startIndex + "-" + endIndex + " " + message;
        rowErrors.add(line);
        Host.log("import", "rowError", line);
    }

    public List<String> getRowErrors() {
        return rowErrors;
    }

    private final List<String> rowLogs = new ArrayList<>();

    private final java.util.Set<Integer> failedRows = new java.util.HashSet<>();

    public void writeRowLog(String sheetName, int startIndex, int endIndex, int excelIndex, String message) {
        rowLogs.add(sheetName + " row " + excelIndex + ": " + message);
        rowErrors.add(sheetName + " " + startIndex + "-" + endIndex + " " + message);
        failedRows.add(excelIndex);
        Host.log("import", "rowError " + sheetName + " row " + excelIndex, message);
    }

    public List<String> getRowLogs() {
        return rowLogs;
    }

    /** Whether a sheet row has an error. */
    public boolean failed(int excelIndex) {
        return failedRows.contains(excelIndex);
    }
}
