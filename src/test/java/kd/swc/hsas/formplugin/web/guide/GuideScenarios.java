package kd.swc.hsas.formplugin.web.guide;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

import kd.bos.host.Scenario;

/** Runs a scenario of scenarios/p05, optionally with one text replaced first. */
final class GuideScenarios {
    private GuideScenarios() {
    }

    static String read(String name) {
        try {
            return Files.readString(Path.of("scenarios/p05/" + name + ".json"));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Runs the scenario with each text of a (from, to) pair replaced. */
    static Scenario.Result run(String name, String... pairs) {
        String json = read(name);
        for (int i = 0; i < pairs.length; i += 2) {
            json = json.replace(pairs[i], pairs[i + 1]);
        }
        return Scenario.run(json);
    }
}
