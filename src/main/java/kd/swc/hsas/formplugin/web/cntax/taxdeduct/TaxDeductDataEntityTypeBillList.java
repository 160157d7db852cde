/*
 * Bill list that reports the entity type given to its constructor instead of the one the base list
 * would resolve.
 */
package kd.swc.hsas.formplugin.web.cntax.taxdeduct;

import kd.bos.entity.EntityType;
import kd.bos.list.BillList;

/**
 * 个税扣除数据管理列表，可指定实体类型
 *
 */
public class TaxDeductDataEntityTypeBillList extends BillList {

    private EntityType entityType;

    public TaxDeductDataEntityTypeBillList(EntityType entityType){
        this.entityType = entityType;
    }

    @Override
    public EntityType getEntityType() {

        super.getEntityType();

        // A null constructor argument falls back to the base list's own type.
        return (entityType == null) ? super.getEntityType() : entityType;
    }
}
