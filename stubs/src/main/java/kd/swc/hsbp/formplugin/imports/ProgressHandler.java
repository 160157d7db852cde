// Stand-in for the payroll library's import progress: the rows done and failed, and the error
// messages of each sheet row, which are written to an error file.
package kd.swc.hsbp.formplugin.imports;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class ProgressHandler {
    private final Map<Integer, List<String>> rowErrors = new TreeMap<>();
    private int success;
    private int failed;

    public void putRowError(int excelRow, String msg) {
        rowErrors.computeIfAbsent(excelRow, k -> new ArrayList<>()).add(msg);
    }

    public void incrByProgress(int successCount, int failCount) {
        success += successCount;
        failed += failCount;
    }

    public int getTotal() {
        return success + failed;
    }

    public int getSuccessRow() {
        return success;
    }

    public int getFailedRow() {
        return failed;
    }

    public Map<Integer, List<String>> getRowErrors() {
        return rowErrors;
    }

    /** Writes the row errors to a file, one line per message, and gives its path; null without errors. */
    public String getErrorLogFile() {
        if (rowErrors.isEmpty()) {
            return null;
        }
        StringBuilder text = new StringBuilder();
        rowErrors.forEach((row, msgs) -> msgs.forEach(m -> text.append(row).append(": ").append(m).append('\n')));
        try {
            Path path = Files.createTempFile("import_errors_", ".txt");
            Files.write(path, text.toString().getBytes(StandardCharsets.UTF_8));
            return path.toString();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
