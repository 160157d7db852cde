// Stand-in for the payroll library's import template settings: import type, row limit, captions,
// file name, warning text and whether rows are imported in batches.
package kd.swc.hsbp.business.export.entity;

public class ImportConfig {
    public enum ImportType {
        Complete, Override
    }

    private ImportType importType;
    private int maxRowCount;
    private String templateCaption;
    private String modelName;
    private String templateFileName;
    private String templateWarningInfo;
    private boolean needSplitBatchImport;

    public ImportType getImportType() {
        return importType;
    }

    public void setImportType(ImportType importType) {
        this.importType = importType;
    }

    public int getMaxRowCount() {
        return maxRowCount;
    }

    public void setMaxRowCount(int maxRowCount) {
        this.maxRowCount = maxRowCount;
    }

    public String getTemplateCaption() {
        return templateCaption;
    }

    public void setTemplateCaption(String templateCaption) {
        this.templateCaption = templateCaption;
    }

    public String getModelName() {
        return modelName;
    }

    public void setModelName(String modelName) {
        this.modelName = modelName;
    }

    public String getTemplateFileName() {
        return templateFileName;
    }

    public void setTemplateFileName(String templateFileName) {
        this.templateFileName = templateFileName;
    }

    public String getTemplateWarningInfo() {
        return templateWarningInfo;
    }

    public void setTemplateWarningInfo(String templateWarningInfo) {
        this.templateWarningInfo = templateWarningInfo;
    }

    public boolean isNeedSplitBatchImport() {
        return needSplitBatchImport;
    }

    public void setNeedSplitBatchImport(boolean needSplitBatchImport) {
        this.needSplitBatchImport = needSplitBatchImport;
    }
}
