package kd.swc.hsas.formplugin.web;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.function.Consumer;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.host.Scenario;

/** Runs the part's scenario files, as they are or changed by a test. */
public final class P14Scenarios {
    private P14Scenarios() {
    }

    public static JSONObject load(String name) {
        try {
            return JSON.parseObject(new String(Files.readAllBytes(Paths.get("scenarios/p14/" + name + ".json")),
                StandardCharsets.UTF_8), com.alibaba.fastjson.parser.Feature.OrderedField);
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
}
