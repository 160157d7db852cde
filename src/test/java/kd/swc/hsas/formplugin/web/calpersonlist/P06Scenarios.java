package kd.swc.hsas.formplugin.web.calpersonlist;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.host.Scenario;

/** Runs the launcher scenarios of scenarios/p06 from tests, as they are or with other steps. */
final class P06Scenarios {
    private P06Scenarios() {
    }

    static JSONObject load(String name) {
        try {
            return JSON.parseObject(new String(Files.readAllBytes(Paths.get("scenarios/p06", name + ".json")),
                StandardCharsets.UTF_8), Feature.OrderedField);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    static Scenario.Result run(String name) {
        return Scenario.run(load(name));
    }

    /** The scenario with its steps replaced by the JSON array given. */
    static Scenario.Result run(String name, String steps) {
        JSONObject sc = load(name);
        sc.put("steps", JSON.parseArray(steps));
        return Scenario.run(sc);
    }

    static boolean changed(Scenario.Result r, String text) {
        return r.changes.stream().anyMatch(c -> c.contains(text));
    }
}
