/*
 * A list control that reports the entity type passed to its constructor, and falls back to the
 * type BillList resolves itself when it was given null.
 */
package kd.swc.hsas.formplugin.web.cntax;

import kd.bos.entity.EntityType;
import kd.bos.list.BillList;

/**
 * 使用指定实体类型的列表控件
 *
 */
public final class TaxCommonDynamicBillList extends BillList {
    private EntityType entityType;

    public TaxCommonDynamicBillList(EntityType entityType){
        super();
        this.entityType = entityType;
    }

    @Override
    public EntityType getEntityType() {
        super.getEntityType();
        return this.entityType == null ? super.getEntityType() : this.entityType;
    }
}
