/*
 * Horizontal import mode: every unmapped column is headed by the name of an insurance item, such
 * as "pension personal payment", and the cell of a row under it is that item's amount.
 */
package kd.swc.hsas.business.insurdataimp.matcher;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.sdk.swc.hsbp.business.extpoint.customimport.model.SWCImportBillData;

public class HorizontalInsuranceItemMatcher extends AbstractInsuranceItemMatcher {

    @Override
    public void matchEntries(List<DynamicObject> dynamicObjects, List<SWCImportBillData> billDataList) {
        Map<String, DynamicObject> itemsByName = new HashMap<>(16);
        for (DynamicObject item : loadInsuranceItems()) {
            itemsByName.put(item.getString("name"), item);
        }
        Map<Integer, String> columns = getValueColumns();
        for (int i = 0; i < dynamicObjects.size(); i++) {
            SWCImportBillData billData = billDataList.get(i);
            Map<Integer, String> row = billData.getRows().get(0);
            for (Map.Entry<Integer, String> column : columns.entrySet()) {
                // Columns whose header names no insurance item carry no item data.
                DynamicObject item = itemsByName.get(column.getValue());
                if (item != null) {
                    addEntry(dynamicObjects.get(i), item, row.get(column.getKey()), billData,
                            billData.getStartIndex(), column.getKey(), column.getValue());
                }
            }
        }
    }
}
