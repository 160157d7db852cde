/*
 * A common or support item's result, shown by number and name with its category; error marks an
 * item whose base data was changed or deleted, which the page leaves out.
 */
package kd.swc.hsas.common.dto.calitem;

import kd.swc.hsas.common.enums.ItemTypeEnum;

public class OtherItemResultDTO extends BaseItemResultDTO {
    private static final long serialVersionUID = 1L;
    private ItemTypeEnum itemEnum;
    private String itemNumber;
    private String itemName;
    private Boolean error = Boolean.FALSE;

    public ItemTypeEnum getItemEnum() {
        return itemEnum;
    }

    public void setItemEnum(ItemTypeEnum itemEnum) {
        this.itemEnum = itemEnum;
    }

    public String getItemNumber() {
        return itemNumber;
    }

    public void setItemNumber(String itemNumber) {
        this.itemNumber = itemNumber;
    }

    public String getItemName() {
        return itemName;
    }

    public void setItemName(String itemName) {
        this.itemName = itemName;
    }

    public Boolean getError() {
        return error;
    }

    public void setError(Boolean error) {
        this.error = error;
    }
}
