// Host stand-in: the launcher. It runs one scenario file and prints the view's log and the rows
// that the run changed in the store.
package kd.bos.host;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

public final class Launcher {
    private Launcher() {
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 1) {
            System.err.println("usage: Launcher <scenario.json>");
            System.exit(2);
        }
        String json = new String(Files.readAllBytes(Paths.get(args[0])), StandardCharsets.UTF_8);
        Scenario.Result result = Scenario.run(json);
        System.out.println("log:");
        result.log.forEach(l -> System.out.println("  " + l));
        System.out.println("changes:");
        result.changes.forEach(l -> System.out.println("  " + l));
        System.out.println("screen:");
        result.screen.forEach(l -> System.out.println("  " + l));
    }
}
