package kd.swc.hsas.formplugin.web;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Scenario;
import kd.bos.host.Store;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;

/** Runs the launcher scenarios of scenarios/p16 from tests, as they are or changed. */
public final class ScenarioFile {
    private ScenarioFile() {
    }

    public static JSONObject load(String name) {
        try {
            return JSON.parseObject(new String(Files.readAllBytes(Paths.get("scenarios/p16", name + ".json")), StandardCharsets.UTF_8),
                Feature.OrderedField);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public static Scenario.Result run(String name) {
        return Scenario.run(load(name));
    }

    /** Ids of the stored rows of entity that pass the filters of the last list the view showed. */
    public static List<Object> shownIds(FormView view, String entity) {
        List<FormView> children = view.getChildren();
        ListShowParameter shown = (ListShowParameter) children.get(children.size() - 1).getFormShowParameter();
        QFilter[] filters = shown.getListFilterParameter().allFilters().toArray(new QFilter[0]);
        return Store.load(entity, filters).stream().map(DynamicObject::getPkValue).collect(Collectors.toList());
    }
}
