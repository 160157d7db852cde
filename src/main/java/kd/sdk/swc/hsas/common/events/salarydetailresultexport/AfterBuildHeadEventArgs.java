/*
 * Arguments of ISalaryDetailResultExportExtPlugin.afterBuildHead: the sheet, the task, the
 * exported items and headers, and the row index where data rows begin.
 */
package kd.sdk.swc.hsas.common.events.salarydetailresultexport;

import java.util.Map;

import org.apache.poi.ss.usermodel.Sheet;

import kd.bos.dataentity.entity.DynamicObject;

public class AfterBuildHeadEventArgs {
    private final Sheet sheet;
    private final DynamicObject taskInfo;
    private final Map<String, Map<String, Object>> gridItemInfo;
    private final Map<String, String> headers;
    private int currRowIndex;

    public AfterBuildHeadEventArgs(Sheet sheet, DynamicObject taskInfo, Map<String, Map<String, Object>> gridItemInfo,
                                   Map<String, String> headers, int currRowIndex) {
        this.sheet = sheet;
        this.taskInfo = taskInfo;
        this.gridItemInfo = gridItemInfo;
        this.headers = headers;
        this.currRowIndex = currRowIndex;
    }

    public Sheet getSheet() {
        return sheet;
    }

    public DynamicObject getTaskInfo() {
        return taskInfo;
    }

    public Map<String, Map<String, Object>> getGridItemInfo() {
        return gridItemInfo;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    public int getCurrRowIndex() {
        return currRowIndex;
    }

    /**
     * An extension that writes rows below the head moves the data start here.
     */
    public void setCurrRowIndex(int currRowIndex) {
        this.currRowIndex = currRowIndex;
    }
}
