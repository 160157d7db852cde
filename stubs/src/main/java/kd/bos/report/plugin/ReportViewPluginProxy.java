// Stand-in for the platform's proxy that fires report events on the plug-ins of a report view.
package kd.bos.report.plugin;

import java.util.List;

import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.plugin.FormViewPluginProxy;

public class ReportViewPluginProxy extends FormViewPluginProxy {
    public ReportViewPluginProxy(List<AbstractFormPlugin> plugins) {
        super(plugins);
    }

    public void firePackageData(PackageDataEvent event) {
        fire(p -> {
            if (p instanceof AbstractReportFormPlugin) {
                ((AbstractReportFormPlugin) p).packageData(event);
            }
        });
    }
}
