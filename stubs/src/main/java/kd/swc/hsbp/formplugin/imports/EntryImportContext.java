// Stand-in for the payroll library's context of one entry import: the app and the import type
// chosen. Each parsed row carries its sheet row number as text under EXCEL_ROW_NUMBER.
package kd.swc.hsbp.formplugin.imports;

public class EntryImportContext {
    /** Column index under which a parsed row holds its sheet row number. */
    public static final int EXCEL_ROW_NUMBER = -1;
    private final String appId;
    private final String importType;

    public EntryImportContext(String appId, String importType) {
        this.appId = appId;
        this.importType = importType;
    }

    public String getAppId() {
        return appId;
    }

    public String getImportType() {
        return importType;
    }
}
