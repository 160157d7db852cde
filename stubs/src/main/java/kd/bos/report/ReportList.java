// Stand-in for the platform's report list control: the grid of a report form, holding the rows
// of the last query in its report model and handing each cell to the package-data listeners.
package kd.bos.report;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.form.control.Control;

public class ReportList extends Control {
    private boolean showSeq = true;
    private boolean hasSettingRow = true;
    private boolean userGridConfig = true;
    private String reportPluginClassName;
    private List<Object> clientRules = new ArrayList<>();
    private final List<Consumer<PackageDataEvent>> packageDataListeners = new ArrayList<>();
    private final ReportModel reportModel = new ReportModel();

    public boolean isShowSeq() {
        return showSeq;
    }

    public void setShowSeq(boolean showSeq) {
        this.showSeq = showSeq;
    }

    public boolean isHasSettingRow() {
        return hasSettingRow;
    }

    public void setHasSettingRow(boolean hasSettingRow) {
        this.hasSettingRow = hasSettingRow;
    }

    /** Turns off the user's own column settings of the grid. */
    public void disableUserGridConfig() {
        this.userGridConfig = false;
    }

    public boolean isUserGridConfig() {
        return userGridConfig;
    }

    public String getReportPluginClassName() {
        return reportPluginClassName;
    }

    public void setReportPluginClassName(String reportPluginClassName) {
        this.reportPluginClassName = reportPluginClassName;
    }

    public List<Object> getClientRules() {
        return clientRules;
    }

    public void setClientRules(List<Object> clientRules) {
        this.clientRules = clientRules;
    }

    public void addPackageDataListener(Consumer<PackageDataEvent> listener) {
        packageDataListeners.add(listener);
    }

    /** Host: hands one cell to every package-data listener. */
    public void firePackageData(PackageDataEvent event) {
        for (Consumer<PackageDataEvent> l : packageDataListeners) {
            l.accept(event);
        }
    }

    public ReportModel getReportModel() {
        return reportModel;
    }
}
