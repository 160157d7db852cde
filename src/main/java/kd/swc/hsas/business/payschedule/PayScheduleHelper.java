/*
 * Helpers of the pay schedule forms: the reminder entries (entryentity) that depend on the
 * trackers, the message configuration dialog, and clearing what depends on the payroll group.
 */
package kd.swc.hsas.business.payschedule;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;

public class PayScheduleHelper {

    /** Message configuration dialog of a pay schedule. */
    private static final String MSG_CFG_FORM = "hsas_payschmsgcfg";

    /** Sets isenable of every reminder row, so a tracker change has to be confirmed again. */
    public static void setEntryByTrackersChanged(IFormView view, boolean isEnable, String entryKey) {
        IDataModel model = view.getModel();
        int rows = model.getEntryEntity(entryKey).size();
        for (int i = 0; i < rows; i++) {
            model.setValue("isenable", isEnable, i);
        }
    }

    /** A changed payroll group invalidates the chosen group version, which in turn clears the scene. */
    public static void changePayRollGrp(ChangeData[] changeSet, IFormView view, IDataModel model) {
        model.setValue("payrollgrpv", null);
    }

    /**
     * Opens the message configuration dialog with the current reminder rows (as plain values), the
     * trackers and the schedule status; it reports back to the plug-in under action_msgcfg.
     */
    public static void showMsgCfg(DynamicObjectCollection entryentity, List<Long> trackerIds, String status,
        IFormView view, String pluginName) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(MSG_CFG_FORM);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        List<Map<String, Object>> rows = new ArrayList<>(entryentity.size());
        for (DynamicObject entry : entryentity) {
            Map<String, Object> row = new LinkedHashMap<>(8);
            row.put("isenable", entry.get("isenable"));
            row.put("receiver", entry.get("receiver"));
            row.put("msgtpl", entry.get("msgtpl.id"));
            row.put("msgpushstep", entry.get("msgpushstep"));
            row.put("msgpushnum", entry.get("msgpushnum"));
            row.put("msgpushdaytype", entry.get("msgpushdaytype"));
            row.put("msgpushtime", entry.get("msgpushtime"));
            rows.add(row);
        }
        showParameter.setCustomParam("entry_data", rows);
        showParameter.setCustomParam("trackerids", trackerIds);
        showParameter.setCustomParam("status", status);
        showParameter.setCloseCallBack(new CloseCallBack(pluginName, "action_msgcfg"));
        view.showForm(showParameter);
    }
}
