// Stand-in for the platform's amount field metadata: a decimal field shown in the currency of
// another field of the entity.
package kd.bos.metadata.entity.businessfield;

import java.util.Map;

import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.commonfield.DecimalField;

public class AmountField extends DecimalField {
    private EntityMetadata entityMetadata;
    private String currencyFieldId;
    private int amountPrecisionType;

    @Override
    public void setEntityMetadata(EntityMetadata entityMetadata) {
        super.setEntityMetadata(entityMetadata);
        this.entityMetadata = entityMetadata;
    }

    @Override
    public kd.bos.form.field.FieldEdit createEdit() {
        return new kd.bos.form.field.AmountEdit();
    }

    public void setCurrencyFieldId(String currencyFieldId) {
        this.currencyFieldId = currencyFieldId;
    }

    public String getCurrencyFieldId() {
        return currencyFieldId;
    }

    public void setAmountPrecisionType(int amountPrecisionType) {
        this.amountPrecisionType = amountPrecisionType;
    }

    /** The currency field by its key in the entity, when the metadata knows the id. */
    @Override
    public Map<String, Object> createColumn() {
        Map<String, Object> map = super.createColumn();
        map.put("currencyField", entityMetadata == null ? currencyFieldId : entityMetadata.keyOfId(currencyFieldId));
        map.put("amountPrecisionType", amountPrecisionType);
        return map;
    }
}
