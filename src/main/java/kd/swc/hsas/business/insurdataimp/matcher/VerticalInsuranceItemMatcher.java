/*
 * Vertical import mode: a bill spans one sheet row per welfare type. Each row names its welfare
 * type, which the import resolves to an id under "welfaretype", and the unmapped columns are
 * headed by the payment part, such as "personal payment"; the item is the one of that welfare
 * type whose name ends with the header.
 */
package kd.swc.hsas.business.insurdataimp.matcher;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.sdk.swc.hsbp.business.extpoint.customimport.model.ParseError;
import kd.sdk.swc.hsbp.business.extpoint.customimport.model.SWCImportBillData;

public class VerticalInsuranceItemMatcher extends AbstractInsuranceItemMatcher {

    @Override
    public void matchEntries(List<DynamicObject> dynamicObjects, List<SWCImportBillData> billDataList) {
        DynamicObject[] items = loadInsuranceItems();
        Map<Integer, String> columns = getValueColumns();
        for (int i = 0; i < dynamicObjects.size(); i++) {
            SWCImportBillData billData = billDataList.get(i);
            for (int r = 0; r < billData.getRows().size(); r++) {
                int rowIndex = billData.getStartIndex() + r;
                Object welfareTypeId = billData.getRowValues().get(r).get("welfaretype");
                if (welfareTypeId == null) {
                    billData.addParseError(new ParseError(rowIndex, -1, null, "welfaretype", null,
                            "WELFARE_TYPE_NOT_FOUND", ResManager.loadKDString("险种未在险种映射中找到。",
                                    "VerticalInsuranceItemMatcher_0", "swc-hsas-business", new Object[0])));
                    continue;
                }
                Map<Integer, String> row = billData.getRows().get(r);
                for (Map.Entry<Integer, String> column : columns.entrySet()) {
                    DynamicObject item = findItem(items, Long.parseLong(String.valueOf(welfareTypeId)), column.getValue());
                    if (item != null) {
                        addEntry(dynamicObjects.get(i), item, row.get(column.getKey()), billData, rowIndex,
                                column.getKey(), column.getValue());
                    }
                }
            }
        }
    }

    private DynamicObject findItem(DynamicObject[] items, long welfareTypeId, String header) {
        for (DynamicObject item : items) {
            if (item.getLong("welfaretype.id") == welfareTypeId && item.getString("name").endsWith(header)) {
                return item;
            }
        }
        return null;
    }
}
