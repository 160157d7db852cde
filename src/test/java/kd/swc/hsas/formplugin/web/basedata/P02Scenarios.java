package kd.swc.hsas.formplugin.web.basedata;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.host.Scenario;

/** Runs the scenario files of part P02, optionally with other steps. */
public final class P02Scenarios {
    private P02Scenarios() {
    }

    public static JSONObject load(String name) {
        try {
            return JSON.parseObject(new String(Files.readAllBytes(Paths.get("scenarios/p02/" + name + ".json")),
                StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public static Scenario.Result run(String name) {
        return Scenario.run(load(name));
    }

    public static Scenario.Result run(String name, String stepsJson) {
        JSONObject sc = load(name);
        sc.put("steps", JSON.parseArray(stepsJson));
        return Scenario.run(sc);
    }
}
