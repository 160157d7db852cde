package kd.swc.hsas.formplugin.web;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;

/** Reads what the launcher scenarios of scenarios/p16 (run through kd.bos.host.ScenarioFiles) showed. */
public final class ScenarioFile {
    private ScenarioFile() {
    }

    /** Ids of the stored rows of entity that pass the filters of the last list the view showed. */
    public static List<Object> shownIds(FormView view, String entity) {
        List<FormView> children = view.getChildren();
        ListShowParameter shown = (ListShowParameter) children.get(children.size() - 1).getFormShowParameter();
        QFilter[] filters = shown.getListFilterParameter().allFilters().toArray(new QFilter[0]);
        return Store.load(entity, filters).stream().map(DynamicObject::getPkValue).collect(Collectors.toList());
    }
}
