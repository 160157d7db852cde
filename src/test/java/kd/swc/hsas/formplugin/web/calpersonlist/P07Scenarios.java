package kd.swc.hsas.formplugin.web.calpersonlist;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.host.Scenario;

/** Reads the part's scenario files, so that a test can change one step or value of a run. */
final class P07Scenarios {
    private P07Scenarios() {
    }

    static JSONObject load(String name) {
        try {
            return JSON.parseObject(new String(Files.readAllBytes(Paths.get("scenarios/p07/" + name + ".json")),
                StandardCharsets.UTF_8), Feature.OrderedField);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    static Scenario.Result run(String name) {
        return Scenario.run(load(name));
    }

    /** The scenario with its steps replaced. */
    static Scenario.Result run(String name, String stepsJson) {
        JSONObject sc = load(name);
        sc.put("steps", JSON.parseArray(stepsJson));
        return Scenario.run(sc);
    }

    /** Whether the host log of the run, steps taken after it included, holds the text. */
    static boolean logged(String text) {
        return kd.bos.host.Host.log().stream().anyMatch(l -> l.contains(text));
    }

    static JSONArray rows(JSONObject sc, String entity) {
        return sc.getJSONObject("data").getJSONArray(entity);
    }
}
