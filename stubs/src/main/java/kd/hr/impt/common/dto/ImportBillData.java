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

    private final java.util.Map<String, Object> baseDataJson = new java.util.HashMap<>();

    private String opType;

    /** Host: one sheet row of an entity, with its key, operation and position. */
    public ImportBillData(String mainEntityId, JSONObject row, Object pkId, String opType, String sheetName, int index) {
        this(new JSONObject());
        this.data.put(mainEntityId, row);
        this.mainEntityId = mainEntityId;
        this.pkId = pkId;
        this.opType = opType;
        this.sheetName = sheetName;
        this.startIndex = index;
        this.endIndex = index;
    }

    /** The base data matched for a field, as the JSON of the values typed plus its id. */
    public Object getBaseDataJson(String fieldKey) {
        return baseDataJson.get(fieldKey);
    }

    public void putBaseDataJson(String fieldKey, Object json) {
        baseDataJson.put(fieldKey, json);
    }

    public String getOpType() {
        return opType;
    }
}
