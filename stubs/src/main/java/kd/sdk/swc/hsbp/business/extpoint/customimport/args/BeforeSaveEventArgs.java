// Stand-in for the payroll SDK's arguments of the import step before saving: the entities built
// from the bills, the unmapped sheet columns, the target entity and the app whose rights apply.
package kd.sdk.swc.hsbp.business.extpoint.customimport.args;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public class BeforeSaveEventArgs extends ImportBaseEventArgs {
    private final List<DynamicObject> dynamicObjects;
    private final Map<Integer, String> colToHeaderNameMapping;
    private final boolean hasImportResultCol;
    private final String checkRightAppId;
    private final String targetEntity;

    public BeforeSaveEventArgs(ImportBaseEventArgs from, List<DynamicObject> dynamicObjects,
        Map<Integer, String> colToHeaderNameMapping, boolean hasImportResultCol, String checkRightAppId,
        String targetEntity) {
        super(from);
        this.dynamicObjects = dynamicObjects;
        this.colToHeaderNameMapping = colToHeaderNameMapping;
        this.hasImportResultCol = hasImportResultCol;
        this.checkRightAppId = checkRightAppId;
        this.targetEntity = targetEntity;
    }

    public List<DynamicObject> getDynamicObjects() {
        return dynamicObjects;
    }

    public Map<Integer, String> getColToHeaderNameMapping() {
        return colToHeaderNameMapping;
    }

    public boolean isHasImportResultCol() {
        return hasImportResultCol;
    }

    public String getCheckRightAppId() {
        return checkRightAppId;
    }

    public String getTargetEntity() {
        return targetEntity;
    }
}
