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
}
