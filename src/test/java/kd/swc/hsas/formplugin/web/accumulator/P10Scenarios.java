package kd.swc.hsas.formplugin.web.accumulator;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Scenario;

/** Reads entry columns of a p10 scenario run. */
public final class P10Scenarios {
    private P10Scenarios() {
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
