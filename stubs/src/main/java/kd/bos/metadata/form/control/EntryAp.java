// Stand-in for the platform's entry grid metadata: its columns, sent to the client as "columns"
// and built into the grid's runtime field editors.
package kd.bos.metadata.form.control;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.form.container.Container;
import kd.bos.metadata.form.ControlAp;

public class EntryAp extends ControlAp {
    private final List<EntryFieldAp> items = new ArrayList<>();

    public List<EntryFieldAp> getItems() {
        return items;
    }

    @Override
    public Map<String, Object> createControl() {
        Map<String, Object> map = super.createControl();
        List<Map<String, Object>> columns = new ArrayList<>(items.size());
        for (EntryFieldAp item : items) {
            columns.add(item.createControl());
        }
        map.put("columns", columns);
        return map;
    }

    /** A container of one field editor per column. */
    public Container buildRuntimeControl() {
        Container container = new Container();
        container.setKey(getKey());
        for (EntryFieldAp item : items) {
            container.getItems().add(item.buildRuntimeControl());
        }
        return container;
    }
}
