// Stand-in for the platform's card entry: an entry grid whose rows are shown as cards, with
// per-row custom properties and child control visibility (logged).
package kd.bos.form.cardentry;

import java.util.Map;

import kd.bos.form.control.EntryGrid;

public class CardEntry extends EntryGrid {
    public void setCustomProperties(String key, int rowIndex, Map<String, Object> properties) {
        log("customProperties row " + rowIndex, properties);
    }

    public void setChildVisible(boolean visible, int rowIndex, String... keys) {
        log("childVisible " + String.join(",", keys) + " row " + rowIndex, visible);
    }
}
