package kd.swc.hsas.formplugin.web.basedata;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.function.Consumer;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.host.Scenario;

/** Runs the scenario files of part P04, as they are or changed first. */
public final class P04Scenarios {
    private P04Scenarios() {
    }

    public static JSONObject load(String name) {
        try {
            return JSON.parseObject(new String(Files.readAllBytes(Paths.get("scenarios/p04/" + name + ".json")),
                StandardCharsets.UTF_8), Feature.OrderedField);
        } catch (IOException e) {
            throw new IllegalStateException(e);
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

    /** Runs a scenario with its steps replaced. */
    public static Scenario.Result run(String name, String stepsJson) {
        return run(name, sc -> sc.put("steps", JSON.parseArray(stepsJson)));
    }
}
