/*
 * A business data item's result; bizItemType names the item's entity: "hsbs_bizitem" for business
 * items, anything else (the attendance item entity) for attendance items.
 */
package kd.swc.hsas.common.dto.calitem;

public class BsItemResultDTO extends BaseItemResultDTO {
    private static final long serialVersionUID = 1L;
    private String bizItemType;

    public String getBizItemType() {
        return bizItemType;
    }

    public void setBizItemType(String bizItemType) {
        this.bizItemType = bizItemType;
    }
}
