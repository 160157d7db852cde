/*
 * Bill list of the salary detail result page that reports the entity type it was given, which
 * the page rebuilds whenever the result template changes.
 */
package kd.swc.hsas.business.salarydeatilresult;

import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.list.BillList;

public class SalaryDetailResultEntityTypeBillList extends BillList {

    private EntityType entityType;

    public SalaryDetailResultEntityTypeBillList(MainEntityType entityType) {
        this.entityType = entityType;
    }

    public void setEntityType(MainEntityType entityType) {
        this.entityType = entityType;
    }

    @Override
    public EntityType getEntityType() {
        // A null type falls back to the one the base list resolves.
        return (entityType == null) ? super.getEntityType() : entityType;
    }
}
