/*
 * Everything one tax data import run needs, shared by its two steps: the progress dialog's view
 * (whose page cache carries the progress), the uploaded files, the payroll task, the template, the
 * tax unit and the app id for permission checks. The "resolveExcel" step fills the rows read from
 * the files, and the "importData" step writes them.
 */
package kd.swc.hsas.business.cntax.imports;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.swc.hsas.business.cntax.entity.CalPayRollTaskEntity;

public class TaxResultImportConfig {
    private final IFormView view;
    private final Map<String, String> urlToFileNameMap;
    private final Map<String, Integer> fileRowCountMap;
    private final String mainEntityId;
    private final CalPayRollTaskEntity taskEntity;
    private final DynamicObject template;
    private final Long taxUnitId;
    private final String appId;
    /** Rows read from the files: column title to cell text, with the file name under "_file". */
    private final List<Map<String, String>> rows = Collections.synchronizedList(new ArrayList<>());
    private volatile boolean resolved;

    public TaxResultImportConfig(IFormView view, Map<String, String> urlToFileNameMap, Map<String, Integer> fileRowCountMap,
        String mainEntityId, CalPayRollTaskEntity taskEntity, DynamicObject template, Long taxUnitId, String appId) {
        this.view = view;
        this.urlToFileNameMap = urlToFileNameMap;
        this.fileRowCountMap = fileRowCountMap;
        this.mainEntityId = mainEntityId;
        this.taskEntity = taskEntity;
        this.template = template;
        this.taxUnitId = taxUnitId;
        this.appId = appId;
    }

    public IFormView getView() {
        return view;
    }

    public Map<String, String> getUrlToFileNameMap() {
        return urlToFileNameMap;
    }

    public Map<String, Integer> getFileRowCountMap() {
        return fileRowCountMap;
    }

    public String getMainEntityId() {
        return mainEntityId;
    }

    public CalPayRollTaskEntity getTaskEntity() {
        return taskEntity;
    }

    public DynamicObject getTemplate() {
        return template;
    }

    public Long getTaxUnitId() {
        return taxUnitId;
    }

    public String getAppId() {
        return appId;
    }

    public List<Map<String, String>> getRows() {
        return rows;
    }

    public boolean isResolved() {
        return resolved;
    }

    public void setResolved(boolean resolved) {
        this.resolved = resolved;
    }
}
