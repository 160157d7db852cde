/*
 * Arguments of IAccResultImportExtPlugin.beforeHandleData: the import plug-in as source, the rows
 * (column index to cell text) and the import type, which an extension may change.
 */
package kd.sdk.swc.hsas.common.events.accresult;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

public class BeforeHandleAccResultImportDataEventArgs extends EventObject {
    private static final long serialVersionUID = 1L;
    private List<Map<Integer, String>> dataRow;
    private String importType;

    public BeforeHandleAccResultImportDataEventArgs(Object source) {
        super(source);
    }

    public List<Map<Integer, String>> getDataRow() {
        return dataRow;
    }

    public void setDataRow(List<Map<Integer, String>> dataRow) {
        this.dataRow = dataRow;
    }

    public String getImportType() {
        return importType;
    }

    public void setImportType(String importType) {
        this.importType = importType;
    }
}
