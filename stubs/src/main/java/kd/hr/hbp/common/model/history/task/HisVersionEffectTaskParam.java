// Stand-in for the HR library's history-effect task parameter: the entity and its bo rows.
package kd.hr.hbp.common.model.history.task;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public class HisVersionEffectTaskParam {
    private final String entityNumber;
    private final List<DynamicObject> boDataList;

    public HisVersionEffectTaskParam(String entityNumber, List<DynamicObject> boDataList) {
        this.entityNumber = entityNumber;
        this.boDataList = boDataList;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public List<DynamicObject> getBoDataList() {
        return boDataList;
    }
}
