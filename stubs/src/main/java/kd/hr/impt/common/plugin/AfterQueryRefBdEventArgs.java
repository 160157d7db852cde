// Stand-in for the HR import engine's event after it queried a field's base data.
package kd.hr.impt.common.plugin;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.impt.common.dto.ImportBillData;

public class AfterQueryRefBdEventArgs {
    private final String fieldId;
    private final DynamicObject[] datas;
    private final List<ImportBillData> billDataList;

    public AfterQueryRefBdEventArgs(String fieldId, DynamicObject[] datas, List<ImportBillData> billDataList) {
        this.fieldId = fieldId;
        this.datas = datas;
        this.billDataList = billDataList;
    }

    public String getFieldId() {
        return fieldId;
    }

    public DynamicObject[] getDatas() {
        return datas;
    }

    public List<ImportBillData> getBillDataList() {
        return billDataList;
    }

    private String baseDataName;

    /** The base data entity the field refers to. */
    public String getBaseDataName() {
        return baseDataName;
    }

    public void setBaseDataName(String baseDataName) {
        this.baseDataName = baseDataName;
    }
}
