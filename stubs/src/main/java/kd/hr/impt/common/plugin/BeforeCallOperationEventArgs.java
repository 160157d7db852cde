// Stand-in for the HR import framework's event before the imported objects are handed to their operation.
package kd.hr.impt.common.plugin;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.hr.impt.common.dto.ImportBillData;
import java.util.LinkedHashMap;

public class BeforeCallOperationEventArgs {
    private Object[] dynamicObjects;
    private List<ImportBillData> importBillDatas;
    private Map<String, String> submitOPs;
    private Map<String, OperateOption> operateOptions;

    public BeforeCallOperationEventArgs(Object[] dynamicObjects, List<ImportBillData> importBillDatas,
        Map<String, String> submitOPs, Map<String, OperateOption> operateOptions) {
        this.dynamicObjects = dynamicObjects;
        this.importBillDatas = importBillDatas;
        this.submitOPs = submitOPs;
        this.operateOptions = operateOptions;
    }

    public Object[] getDynamicObjects() {
        return dynamicObjects;
    }

    public void setDynamicObjects(Object[] dynamicObjects) {
        this.dynamicObjects = dynamicObjects;
    }

    public List<ImportBillData> getImportBillDatas() {
        return importBillDatas;
    }

    /** Entity number to the operation its objects go through. */
    public Map<String, String> getSubmitOPs() {
        return submitOPs;
    }

    public Map<String, OperateOption> getOperateOptions() {
        return operateOptions;
    }
    /** The event over the built objects alone. */
    public BeforeCallOperationEventArgs(Object dynamicObjects) {
        this((Object[]) dynamicObjects, new java.util.ArrayList<>(), new java.util.LinkedHashMap<>(),
            new java.util.LinkedHashMap<>());
    }

    public BeforeCallOperationEventArgs(Object[] dynamicObjects) {
        this(new LinkedHashMap<>(), dynamicObjects);
    }

    public BeforeCallOperationEventArgs(Map<String, OperateOption> operateOptions, Object[] dynamicObjects) {
        this.operateOptions = operateOptions;
        this.dynamicObjects = dynamicObjects;
    }
}
