// Stand-in for the platform's entry grid: when the grid is drawn, its package-data listeners see each
// row's decimal cells (as DecimalEdit sources) and its operation column (items to show).
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.datamodel.events.PackageDataListener;
import kd.bos.form.field.DecimalEdit;
import kd.bos.form.operatecol.OperationColItem;
import kd.bos.host.Metadata;

public class EntryGrid extends Control {
    private final List<PackageDataListener> packageDataListeners = new ArrayList<>();

    public void addPackageDataListener(PackageDataListener listener) {
        packageDataListeners.add(listener);
    }

    /** Host: draws the grid's rows through its listeners. */
    public void hostPackage() {
        if (packageDataListeners.isEmpty() || getModel() == null) {
            return;
        }
        Metadata.FormMeta meta = Metadata.form(view.getFormId());
        if (meta != null && meta.entries.get(key) == null && Metadata.form(meta.entity) != null) {
            meta = Metadata.form(meta.entity);
        }
        List<String> decimals = new ArrayList<>();
        if (meta != null && meta.entries.get(key) != null) {
            meta.entries.get(key).forEach((f, t) -> {
                if (t.startsWith("decimal") || t.startsWith("amount")) {
                    decimals.add(f);
                }
            });
        }
        Control opColumn = view.getControl("operationcolumnap");
        DynamicObjectCollection rows = getModel().getEntryEntity(key);
        for (int i = 0; i < rows.size(); i++) {
            DynamicObject row = rows.get(i);
            if (row.getDataEntityType().getProperty("seq") == null || row.getInt("seq") == 0) {
                row.set("seq", i + 1);
            }
            for (String f : decimals) {
                DecimalEdit cell = view.getControl(f);
                fire(new PackageDataEvent(cell, row, row.get(f)));
            }
            if (opColumn instanceof OperationColumn) {
                List<OperationColItem> items = new ArrayList<>();
                items.add(new OperationColItem(opColumn, i));
                fire(new PackageDataEvent(opColumn, row, items));
            }
        }
    }

    private void fire(PackageDataEvent e) {
        for (PackageDataListener l : packageDataListeners) {
            l.packageData(e);
        }
    }
}
