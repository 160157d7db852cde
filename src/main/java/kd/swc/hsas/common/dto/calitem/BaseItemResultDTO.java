/*
 * One item's result in a calculation person's results: the result entry row it comes from, the
 * item, its data type, the shown result, and the proration segment (index, dates, block).
 */
package kd.swc.hsas.common.dto.calitem;

import java.io.Serializable;
import java.util.Date;

/**
 * Shared base of the accumulator, business, other, fixed-standard and salary item result DTOs;
 * each subclass adds its own fields and its own serialVersionUID on top of these.
 */
public class BaseItemResultDTO implements Serializable {
    private static final long serialVersionUID = 1L;
    private Long entryId;
    private Long itemId;
    private Long dataType;
    /**
     * The result is held as text whatever dataType says, so a reader has to convert it according
     * to dataType, which is a plain Long rather than an enum.
     */
    private String itemResult;
    /**
     * The segment fields are all boxed and may be null; nothing here checks that startDate comes
     * before endDate or that prorationIndex is in range.
     */
    private Integer prorationIndex;
    /**
     * setStartDate and setEndDate keep the caller's Date object, so mutating that object later
     * changes this result.
     */
    private Date startDate;
    private Date endDate;
    private String calBlock;

    public Long getEntryId() {
        return entryId;
    }

    public void setEntryId(Long entryId) {
        this.entryId = entryId;
    }

    public Long getItemId() {
        return itemId;
    }

    public void setItemId(Long itemId) {
        this.itemId = itemId;
    }

    public Long getDataType() {
        return dataType;
    }

    public void setDataType(Long dataType) {
        this.dataType = dataType;
    }

    public String getItemResult() {
        return itemResult;
    }

    public void setItemResult(String itemResult) {
        this.itemResult = itemResult;
    }

    public Integer getProrationIndex() {
        return prorationIndex;
    }

    public void setProrationIndex(Integer prorationIndex) {
        this.prorationIndex = prorationIndex;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public String getCalBlock() {
        return calBlock;
    }

    public void setCalBlock(String calBlock) {
        this.calBlock = calBlock;
    }
}
