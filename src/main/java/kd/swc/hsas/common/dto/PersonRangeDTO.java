// Product DTO: the person-range entry of a pay-setting rule that one salary file falls into.
package kd.swc.hsas.common.dto;

import kd.bos.dataentity.entity.DynamicObject;

public class PersonRangeDTO {

    private Long salaryFileId;
    private DynamicObject rangeEntry;

    public PersonRangeDTO(Long salaryFileId, DynamicObject rangeEntry) {
        this.salaryFileId = salaryFileId;
        this.rangeEntry = rangeEntry;
    }

    public Long getSalaryFileId() {
        return salaryFileId;
    }

    public DynamicObject getRangeEntry() {
        return rangeEntry;
    }
}
