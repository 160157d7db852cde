/*
 * Bill list control of the import task guide's temporary data list: a bill list whose rows are of
 * the entity type it is built with (the temporary data type extended with the migration template's
 * item columns), not of the stored entity's own type.
 */
package kd.swc.hsas.formplugin.web.basedata.importtask.guide;

import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.list.BillList;

public class ImportTaskGuideEntityTypeBillList extends BillList {
    private final MainEntityType entityType;

    public ImportTaskGuideEntityTypeBillList(MainEntityType entityType) {
        this.entityType = entityType;
    }

    @Override
    public EntityType getEntityType() {
        return entityType;
    }
}
