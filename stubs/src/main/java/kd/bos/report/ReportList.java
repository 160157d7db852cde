// Stand-in for the platform's report list control: the grid of a report form, holding the rows
// of the last query in its report model and handing each cell to the package-data listeners.
package kd.bos.report;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.form.control.Control;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import kd.bos.dataentity.entity.DynamicObject;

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

    public String exportExcel() {
        List<DynamicObject> rows = reportModel.getReportTaskResult() == null ? new ArrayList<>()
            : reportModel.getReportTaskResult().getRows();
        try {
            Path dir = Files.createDirectories(Path.of(System.getProperty("java.io.tmpdir"), "hostexport"));
            Path file = Files.createTempFile(dir, "report", ".xlsx");
            try (XSSFWorkbook book = new XSSFWorkbook(); OutputStream out = Files.newOutputStream(file)) {
                Sheet sheet = book.createSheet("report");
                for (int r = 0; r < rows.size(); r++) {
                    Row row = sheet.createRow(r);
                    int c = 0;
                    for (Object v : rows.get(r).hostValues().values()) {
                        row.createCell(c++).setCellValue(v == null ? "" : v.toString());
                    }
                }
                book.write(out);
            }
            return "tempfile/download.do?attachId=" + file.getFileName() + "&path=" + file.toAbsolutePath();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
