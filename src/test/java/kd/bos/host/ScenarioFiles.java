package kd.bos.host;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.function.Consumer;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

/** Runs the scenario files under scenarios/ ("p11/Name"), as they are or changed by a test. */
public final class ScenarioFiles {
    private ScenarioFiles() {
    }

    public static JSONObject load(String name) {
        try {
            return JSON.parseObject(new String(Files.readAllBytes(Paths.get("scenarios/" + name + ".json")),
                StandardCharsets.UTF_8), Feature.OrderedField);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static Scenario.Result run(String name) {
        return Scenario.run(load(name));
    }

    public static Scenario.Result run(String name, Consumer<JSONObject> change) {
        JSONObject sc = load(name);
        change.accept(sc);
        return Scenario.run(sc);
    }

    /** The scenario with its steps replaced by the JSON array given. */
    public static Scenario.Result run(String name, String steps) {
        return run(name, sc -> sc.put("steps", JSON.parseArray(steps, Feature.OrderedField)));
    }
}
