/*
 * Bill list of the accumulator result list whose rows are built on a given entity type: the
 * hsas_accresult type with the list's extra columns added.
 */
package kd.swc.hsas.formplugin.web.accumulator.accresultlist;

import kd.bos.entity.MainEntityType;
import kd.bos.list.BillList;

public class AccResultListEntityTypeBillList extends BillList {
    private final MainEntityType entityType;

    public AccResultListEntityTypeBillList(MainEntityType entityType) {
        this.entityType = entityType;
    }

    @Override
    public MainEntityType getEntityType() {
        return entityType;
    }
}
