/*
 * Builds the insurance item entries of imported social insurance rows from the sheet columns
 * that the import template leaves unmapped.
 */
package kd.swc.hsas.business.insurdataimp.matcher;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.sdk.swc.hsbp.business.extpoint.customimport.model.SWCImportBillData;

public interface IEntryMatcher {

    /**
     * Header names of the unmapped sheet columns, by column index.
     */
    void setColToHeaderNameMapping(Map<Integer, String> colToHeaderNameMapping);

    /**
     * Whether the sheet's last column holds the result of an earlier import, which is no data.
     */
    void setHasImportResultCol(boolean hasImportResultCol);

    /**
     * Adds the entries to each entity from the bill data at the same index.
     */
    void matchEntries(List<DynamicObject> dynamicObjects, List<SWCImportBillData> billDataList);
}
