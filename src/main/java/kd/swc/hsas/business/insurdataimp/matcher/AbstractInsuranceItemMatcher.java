/*
 * Shared part of the horizontal and vertical insurance item matchers: the value columns of the
 * sheet, the enabled insurance items, and how one cell becomes an entry of an imported row.
 */
package kd.swc.hsas.business.insurdataimp.matcher;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.sdk.swc.hsbp.business.extpoint.customimport.model.ParseError;
import kd.sdk.swc.hsbp.business.extpoint.customimport.model.SWCImportBillData;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.enums.SWCShowType;

abstract class AbstractInsuranceItemMatcher implements IEntryMatcher {

    private Map<Integer, String> colToHeaderNameMapping = Collections.emptyMap();

    private boolean hasImportResultCol;

    @Override
    public void setColToHeaderNameMapping(Map<Integer, String> colToHeaderNameMapping) {
        this.colToHeaderNameMapping = colToHeaderNameMapping == null ? Collections.emptyMap() : colToHeaderNameMapping;
    }

    @Override
    public void setHasImportResultCol(boolean hasImportResultCol) {
        this.hasImportResultCol = hasImportResultCol;
    }

    /**
     * Unmapped columns in sheet order, without the trailing result column of an earlier import.
     */
    protected TreeMap<Integer, String> getValueColumns() {
        TreeMap<Integer, String> columns = new TreeMap<>(colToHeaderNameMapping);
        if (hasImportResultCol && !columns.isEmpty()) {
            columns.remove(columns.lastKey());
        }
        return columns;
    }

    /**
     * Audited, enabled insurance items with their welfare type and storage type.
     */
    protected DynamicObject[] loadInsuranceItems() {
        QFilter filter = new QFilter("status", "=", "C");
        filter.and("enable", "=", "1");
        return new SWCDataServiceHelper("sitbs_insuranceitem")
                .query("id,number,name,welfaretype.id,datatype.storagetype", filter.toArray());
    }

    /**
     * Adds one entry for the item holding the cell's number; a blank cell adds nothing and a cell
     * that is no number is reported on the bill data instead.
     */
    protected void addEntry(DynamicObject dy, DynamicObject item, String text, SWCImportBillData billData,
            int rowIndex, int colIndex, String header) {
        if (text == null || text.trim().isEmpty()) {
            return;
        }
        BigDecimal value;
        try {
            value = new BigDecimal(text.trim());
        } catch (NumberFormatException e) {
            billData.addParseError(new ParseError(rowIndex, colIndex, header, null, text, "INSUR_ITEM_VALUE_INVALID",
                    ResManager.loadKDString("“{0}”的值不是数字。", "AbstractInsuranceItemMatcher_0",
                            "swc-hsas-business", new Object[] {header})));
            return;
        }
        DynamicObject entry = dy.getDynamicObjectCollection("entryentity").addNew();
        entry.set("insuranceitem", item);
        // Entries store numbers under "number" in numvalue and every other type in amountvalue.
        boolean isNumber = SWCShowType.NUM.getCode().equals(item.getString("datatype.storagetype"));
        entry.set("storagetype", isNumber ? "number" : "amount");
        entry.set(isNumber ? "numvalue" : "amountvalue", value);
    }
}
