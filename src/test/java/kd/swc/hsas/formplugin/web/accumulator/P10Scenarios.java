package kd.swc.hsas.formplugin.web.accumulator;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Scenario;

/** Runs the accumulator scenarios of scenarios/p10, optionally changed first. */
public final class P10Scenarios {
    private P10Scenarios() {
    }

    public static JSONObject load(String name) {
        try {
            return JSON.parseObject(new String(Files.readAllBytes(Paths.get("scenarios/p10/" + name + ".json")),
                StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public static Scenario.Result run(String name) {
        return Scenario.run(load(name));
    }

    /** One field of every row of an entry of the opened view's data. */
    public static List<Object> column(Scenario.Result r, String entry, String field) {
        return r.view.getModel().getEntryEntity(entry).stream().map(row -> row.get(field)).collect(Collectors.toList());
    }

    /** One field of every row of an entry of a data row. */
    public static List<Object> column(DynamicObject data, String entry, String field) {
        return data.getDynamicObjectCollection(entry).stream().map(row -> row.get(field)).collect(Collectors.toList());
    }
}
