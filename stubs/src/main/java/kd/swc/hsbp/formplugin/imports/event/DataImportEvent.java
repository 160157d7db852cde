// Stand-in for the payroll library's event of an uploaded import file: its header and data rows
// (column index to cell text), the import context, the progress and the check result.
package kd.swc.hsbp.formplugin.imports.event;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.swc.hsbp.business.imports.ValidateResults;
import kd.swc.hsbp.formplugin.imports.EntryImportContext;
import kd.swc.hsbp.formplugin.imports.ProgressHandler;

public class DataImportEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private final List<Map<Integer, String>> dataHead;
    private final List<Map<Integer, String>> dataRow;
    private final EntryImportContext importContext;
    private final ProgressHandler processHandler;
    private final String filePath;
    private ValidateResults validateResults;

    public DataImportEvent(Object source, List<Map<Integer, String>> dataHead, List<Map<Integer, String>> dataRow,
        EntryImportContext importContext, ProgressHandler processHandler, String filePath) {
        super(source);
        this.dataHead = dataHead;
        this.dataRow = dataRow;
        this.importContext = importContext;
        this.processHandler = processHandler;
        this.filePath = filePath;
    }

    public List<Map<Integer, String>> getDataHead() {
        return dataHead;
    }

    public List<Map<Integer, String>> getDataRow() {
        return dataRow;
    }

    public EntryImportContext getImportContext() {
        return importContext;
    }

    public ProgressHandler getProcessHandler() {
        return processHandler;
    }

    public String getFilePath() {
        return filePath;
    }

    public ValidateResults getValidateResults() {
        return validateResults;
    }

    public void setValidateResults(ValidateResults validateResults) {
        this.validateResults = validateResults;
    }
}
