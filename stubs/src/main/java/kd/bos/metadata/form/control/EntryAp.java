// Stand-in for the platform's layout metadata of an entry grid: its columns in order.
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

    /** The grid as sent to the client, with one map per column under "columns". */
    @Override
    public Map<String, Object> createControl() {
        Map<String, Object> map = super.createControl();
        List<Map<String, Object>> columns = new ArrayList<>();
        for (EntryFieldAp item : items) {
            columns.add(item.createControl());
        }
        map.put("columns", columns);
        return map;
    }

    /** A container of the columns' editor controls. */
    public Container buildRuntimeControl() {
        Container container = new Container();
        container.setKey(getKey());
        for (EntryFieldAp item : items) {
            container.getItems().add(item.buildRuntimeControl());
        }
        return container;
    }
}
