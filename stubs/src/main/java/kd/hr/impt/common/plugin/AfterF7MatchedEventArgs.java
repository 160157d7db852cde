// Stand-in for the HR import engine's event after a row's field value matched base data rows;
// the plug-in may narrow the candidates, and the engine takes the first one left.
package kd.hr.impt.common.plugin;

import java.util.List;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;

public class AfterF7MatchedEventArgs {
    private final String fieldId;
    private final JSONObject data;
    private List<DynamicObject> baseDataDys;

    public AfterF7MatchedEventArgs(String fieldId, JSONObject data, List<DynamicObject> baseDataDys) {
        this.fieldId = fieldId;
        this.data = data;
        this.baseDataDys = baseDataDys;
    }

    public String getFieldId() {
        return fieldId;
    }

    public JSONObject getData() {
        return data;
    }

    public List<DynamicObject> getBaseDataDys() {
        return baseDataDys;
    }

    public void setBaseDataDys(List<DynamicObject> baseDataDys) {
        this.baseDataDys = baseDataDys;
    }
}
