package kd.swc.hsas.formplugin.web.formula;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.function.Consumer;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.host.Scenario;
import kd.bos.mvc.form.FormView;

/** Runs the part's scenario files (scenarios/p12), optionally changed first. */
public final class P12Scenarios {
    private P12Scenarios() {
    }

    public static JSONObject load(String name) {
        try {
            return JSON.parseObject(new String(Files.readAllBytes(Paths.get("scenarios/p12/" + name + ".json")),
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

    /** The steps of a scenario replaced. */
    public static Consumer<JSONObject> steps(String json) {
        return sc -> sc.put("steps", JSON.parseArray(json, Feature.OrderedField));
    }

    /** The last view of the run that shows the form. */
    public static FormView latest(String formId) {
        return kd.bos.host.Host.latest(formId);
    }
}
