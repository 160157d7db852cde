// Stand-in for the platform's import log: counts of an import run and its messages.
package kd.bos.entity.plugin;

import java.util.ArrayList;
import java.util.List;

public class ImportLogger {
    private int failed;
    private final List<String> messages = new ArrayList<>();

    public int getFailed() {
        return failed;
    }

    public void log(String message) {
        failed++;
        messages.add(message);
    }

    @Override
    public String toString() {
        return String.join("\n", messages);
    }
}
