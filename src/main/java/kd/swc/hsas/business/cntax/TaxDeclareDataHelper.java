/*
 * Shared steps of the tax declaration lists (person report records and withholding declarations):
 * reading a template field's value from a list row or a query row, turning it into the text a
 * dynamic column shows, and reading the list's current sort order.
 */
package kd.swc.hsas.business.cntax;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.ComboProp;
import kd.bos.form.IFormView;
import kd.bos.list.BillList;
import kd.swc.hsbp.business.item.utils.ItemDataUtils;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.enums.DataTypeEnum;

public final class TaxDeclareDataHelper {

    /** Employee tax fields that a withholding declaration export does not show. */
    public static final Set<String> IGNORE_FIELDKEYS_WITHHOLD = ImmutableSet.of("changetype", "sendstatus");

    /** Employee tax fields that hold amounts and are exported with two decimals. */
    public static final Set<String> PER_NUMERIC_FIELDS = ImmutableSet.of("investamount", "investratio");

    /** The entity whose properties describe the fields under each query prefix. */
    private static final Map<String, String> PREFIX_ENTITY = ImmutableMap.of("employeetaxcnsndet", "hrpi_employeetaxcn",
        "hsbs_percre", "hrpi_percre", "employee", "hrpi_employee");

    private TaxDeclareDataHelper() {
    }

    /** Properties of the entities behind the query prefixes, keyed by prefix. */
    public static Map<String, DataEntityPropertyCollection> assembleEntityAndPropertyMap() {
        Map<String, DataEntityPropertyCollection> result = new HashMap<>(8);
        for (Map.Entry<String, String> entry : PREFIX_ENTITY.entrySet()) {
            MainEntityType type = EntityMetadataCache.getDataEntityType(entry.getValue());
            if (type != null) {
                result.put(entry.getKey(), type.getProperties());
            }
        }
        return result;
    }

    /**
     * The text a dynamic column shows for a value: a combo code becomes its caption, a date
     * "yyyy-MM-dd", a boolean yes or no and an amount its plain digits. A field without a prefix is
     * looked up in the list's own properties ("currentEntity").
     */
    public static Object convertValue(Map<String, DataEntityPropertyCollection> entityAndPropertyMap, String fieldKey, Object value) {
        int dot = fieldKey.indexOf('.');
        DataEntityPropertyCollection properties = entityAndPropertyMap.get(dot < 0 ? "currentEntity" : fieldKey.substring(0, dot));
        IDataEntityProperty property = properties == null ? null : properties.get(fieldKey.substring(fieldKey.lastIndexOf('.') + 1));
        if (property instanceof ComboProp && value != null) {
            String caption = ((ComboProp) property).getItemByName(value.toString());
            return caption == null ? value : caption;
        }
        if (value instanceof Date) {
            return new SimpleDateFormat("yyyy-MM-dd").format((Date) value);
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? ResManager.loadKDString("是", "TaxDeclareDataHelper_0", "swc-hsas-business")
                : ResManager.loadKDString("否", "TaxDeclareDataHelper_1", "swc-hsas-business");
        }
        if (value instanceof BigDecimal) {
            return ((BigDecimal) value).toPlainString();
        }
        return value;
    }

    /**
     * A salary item value as column text: numeric types are rounded to the item's precision with
     * its rounding mode (integers to no decimals); null becomes "".
     */
    public static Object convertItemValueString(Object value, Long dataTypeId, Long dataPrecisionId, Long dataRoundId) {
        if (value == null || "".equals(value.toString())) {
            return "";
        }
        long typeId = dataTypeId == null ? 0L : dataTypeId;
        boolean isInteger = typeId == DataTypeEnum.INTEGER.getDbId();
        if (!isInteger && typeId != DataTypeEnum.NUMBERIC.getDbId() && typeId != DataTypeEnum.AMOUNT.getDbId()) {
            return value.toString();
        }
        int scale = 0;
        if (!isInteger) {
            DynamicObject precision = dataPrecisionId == null || dataPrecisionId == 0L ? null
                : new SWCDataServiceHelper("hsbs_dataprecision").queryOne("id,scale", dataPrecisionId);
            scale = precision == null ? 2 : precision.getInt("scale");
        }
        RoundingMode mode = ItemDataUtils.getRoundingMode(dataRoundId);
        return new BigDecimal(value.toString()).setScale(scale, mode).toPlainString();
    }

    /** The row's value under a property name (dotted query aliases included); null when absent. */
    public static Object getValue(DynamicObject record, String key) {
        if (record == null || !record.getDataEntityType().getProperties().containsKey(key)) {
            return null;
        }
        return record.get(key);
    }

    /** The value of the query row that belongs to the same record id; null when there is none. */
    public static Object getValueByMap(DynamicObject record, String fieldKey, Map<Long, DynamicObject> recordIdToObj) {
        return getValue(recordIdToObj.get(record.getLong("id")), fieldKey);
    }

    /** The sort order the list is currently shown in; null or empty when it has none. */
    public static String getBillListOrderBy(IFormView view, BillList billList) {
        return billList == null ? null : billList.generalFilterParameter().getOrderBy();
    }
}
