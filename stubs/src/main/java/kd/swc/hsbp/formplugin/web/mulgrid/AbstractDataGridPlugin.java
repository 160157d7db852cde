// Stand-in for the payroll library's template data-grid plug-in: before the page binds, each entry the
// subclass names is filled with the sample rows it builds (field key to value).
package kd.swc.hsbp.formplugin.web.mulgrid;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.form.plugin.AbstractFormPlugin;

public abstract class AbstractDataGridPlugin extends AbstractFormPlugin {
    protected abstract List<String> getEntryKeys();

    protected abstract List<Map<String, Object>> buildEntryData(String entryKey);

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        getModel().beginInit();
        for (String entryKey : getEntryKeys()) {
            getModel().deleteEntryData(entryKey);
            for (Map<String, Object> row : buildEntryData(entryKey)) {
                int index = getModel().createNewEntryRow(entryKey);
                row.forEach((k, v) -> getModel().setValue(k, v, index));
            }
        }
        getModel().endInit();
        for (String entryKey : getEntryKeys()) {
            getView().updateView(entryKey);
        }
    }
}
