// Stand-in for the HR export's start on a list: the export plug-ins that the list's metadata names
// ("exportPlugins") may change the entity description before the user is asked to confirm exporting
// the list's selected rows, or all its rows when none is selected.
package kd.hr.expt.common.plugin;

import com.alibaba.fastjson.JSONArray;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.MessageBoxOptions;
import kd.bos.host.Metadata;
import kd.bos.mvc.list.ListView;

public final class HRExportHost {
    private HRExportHost() {
    }

    public static void confirmExport(ListView list, Metadata.FormMeta meta) {
        BeforeShowConfirmMessageEventArgs args = new BeforeShowConfirmMessageEventArgs(list.getPageId(),
            meta == null ? list.getBillFormId() : meta.caption);
        JSONArray plugins = meta == null ? null : meta.raw.getJSONArray("exportPlugins");
        for (int i = 0; plugins != null && i < plugins.size(); i++) {
            try {
                HRExportPlugin plugin = (HRExportPlugin) Class.forName(plugins.getString(i)).getDeclaredConstructor().newInstance();
                plugin.beforeShowConfirmMessage(args);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot create export plug-in " + plugins.getString(i), e);
            }
        }
        // The selected rows are exported; with none selected, all rows of the list.
        int count = list.getSelectedRows().isEmpty() ? list.getRows().size() : list.getSelectedRows().size();
        list.showConfirm(ResManager.loadKDString("确认导出{0}条“{1}”数据吗？", "HRExportHost_0", "hr-expt-common",
            count, args.getEntityNameDesc()), MessageBoxOptions.OKCancel);
    }
}
