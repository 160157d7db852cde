// Product settings of one salary-file export, taken from the exporting page's parameters.
package kd.swc.hsas.business.dataport.salaryfile;

import java.util.Map;

public class SalaryFileExportConfig {

    private final boolean hasTaxFilePerm;
    private final String targetPageId;
    private final boolean exportAll;
    private final boolean isImport;

    public SalaryFileExportConfig(Map<String, Object> params) {
        this.hasTaxFilePerm = Boolean.parseBoolean(String.valueOf(params.get("hastaxfileperm")));
        this.targetPageId = params.get("targetpageid") == null ? null : String.valueOf(params.get("targetpageid"));
        this.exportAll = Boolean.parseBoolean(String.valueOf(params.get("isexportall")));
        this.isImport = Boolean.parseBoolean(String.valueOf(params.get("isimport")));
    }

    public boolean isHasTaxFilePerm() {
        return hasTaxFilePerm;
    }

    /** Page id of the list that asked for the export. */
    public String getTargetPageId() {
        return targetPageId;
    }

    public boolean isExportAll() {
        return exportAll;
    }

    public boolean isImport() {
        return isImport;
    }
}
