// Stand-in for the HR import framework's imported bill: its sheet rows, primary key and the parsed
// data keyed by entity.
package kd.hr.impt.common.dto;

import com.alibaba.fastjson.JSONObject;

public class ImportBillData {
    private String mainEntityId;
    private JSONObject data;
    private Object pkId;
    private String sheetName;
    private int startIndex;
    private int endIndex;

    public ImportBillData(String mainEntityId, JSONObject data, Object pkId, String sheetName, int startIndex, int endIndex) {
        this.mainEntityId = mainEntityId;
        this.data = data;
        this.pkId = pkId;
        this.sheetName = sheetName;
        this.startIndex = startIndex;
        this.endIndex = endIndex;
    }

    public String getMainEntityId() {
        return mainEntityId;
    }

    public JSONObject getData() {
        return data;
    }

    public Object getPkId() {
        return pkId;
    }

    public String getSheetName() {
        return sheetName;
    }

    public int getStartIndex() {
        return startIndex;
    }

    public int getEndIndex() {
        return endIndex;
    }
    /** A bill of one row whose data is keyed by entity. */
    public ImportBillData(JSONObject data) {
        this(null, data, null, null, 0, 0);
    }
}
