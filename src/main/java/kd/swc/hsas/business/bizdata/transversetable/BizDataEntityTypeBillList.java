/*
 * Bill list control of the horizontal business data record list that works on an entity type
 * given to it, the record type extended with one property per chosen business item, instead of
 * the type read from the form's metadata.
 */
package kd.swc.hsas.business.bizdata.transversetable;

import kd.bos.entity.MainEntityType;
import kd.bos.list.BillList;

public class BizDataEntityTypeBillList extends BillList {

    private final MainEntityType entityType;

    public BizDataEntityTypeBillList(MainEntityType entityType) {
        this.entityType = entityType;
    }

    @Override
    public MainEntityType getEntityType() {
        return entityType;
    }
}
