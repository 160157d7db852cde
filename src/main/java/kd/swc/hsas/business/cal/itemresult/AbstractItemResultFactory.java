/*
 * Base of the factories that turn one calculation table's result rows (hsas_caltable and its
 * result entries) into the item result DTOs a calculation person's result page shows. It loads an
 * entry of the table and writes a value as the item's data type shows it (hsbs_datatype
 * showtype: "amount" scaled to the currency, "num" scaled to the precision, "date" as yyyy-MM-dd,
 * "text" as is).
 */
package kd.swc.hsas.business.cal.itemresult;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.swc.hsas.common.dto.calitem.BaseItemResultDTO;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

public abstract class AbstractItemResultFactory {
    protected final Long calTableId;
    protected final Boolean isProration;
    protected final DynamicObject calCurrency;

    protected AbstractItemResultFactory(Long calTableId, Boolean isProration, DynamicObject calCurrency) {
        this.calTableId = calTableId;
        this.isProration = isProration;
        this.calCurrency = calCurrency;
    }

    public abstract List<BaseItemResultDTO> createItemResultDTOList(Map<Long, String> dataTypeMap);

    /** The rows of one result entry of the calculation table; none when the table is gone. */
    protected DynamicObjectCollection entryRows(String entry) {
        DynamicObject table = new SWCDataServiceHelper("hsas_caltable").loadSingle(calTableId);
        return table == null ? new DynamicObjectCollection() : table.getDynamicObjectCollection(entry);
    }

    /** The value as its data type shows it; a null scale leaves numbers as they are. */
    protected static String format(Object value, String showType, Integer scale) {
        if (value == null) {
            return null;
        }
        if (value instanceof Date) {
            return new SimpleDateFormat("yyyy-MM-dd").format((Date) value);
        }
        if (("amount".equals(showType) || "num".equals(showType)) && !(value instanceof BigDecimal)) {
            value = new BigDecimal(value.toString());
        }
        if (value instanceof BigDecimal) {
            BigDecimal number = (BigDecimal) value;
            return (scale == null ? number : number.setScale(scale, RoundingMode.HALF_UP)).toPlainString();
        }
        return value.toString();
    }

    /** The decimals of amounts in the row's currency, else in the pay group's currency. */
    protected int amountScale(DynamicObject currency) {
        DynamicObject c = currency != null ? currency : calCurrency;
        return c == null ? 2 : c.getInt("amtprecision");
    }

    /** Fills the parts every item result has from a row's fields named by the prefix-free keys. */
    protected static void fillCommon(BaseItemResultDTO dto, DynamicObject row, String item, String index, String start,
        String end, String block) {
        dto.setEntryId(row.getLong("id"));
        dto.setItemId(row.getLong(item + ".id"));
        dto.setProrationIndex(row.getInt(index));
        dto.setStartDate(row.getDate(start));
        dto.setEndDate(row.getDate(end));
        dto.setCalBlock(block == null ? null : row.getString(block));
    }
}
