/*
 * Helpers of tax withholding results (hsas_taxresult), whose entry rows hold one value per
 * third-party tax field, and of the log of where those values were used (hsas_taxresultuselog).
 */
package kd.swc.hsas.business.cntax.taxresult;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.item.utils.ItemDataUtils;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.enums.DataTypeEnum;

import org.apache.commons.lang3.StringUtils;

public final class TaxResultHelper {

    private TaxResultHelper() {
    }

    /**
     * Puts a typed value into the form of its third-party tax field: numbers are rounded to the
     * field's precision (integers to none) and text is kept. Text that is not a number in a numeric
     * field is refused with a KDBizException; empty text stays empty.
     */
    public static Object formatValue(String value, DynamicObject trdTaxField) {
        if (StringUtils.isEmpty(value) || trdTaxField == null) {
            return value;
        }
        DynamicObject field = new SWCDataServiceHelper("hsbs_trdtaxfield")
            .queryOne("id,name,datatype,dataprecision,dataround", trdTaxField.getLong("id"));
        long typeId = field == null ? 0L : field.getLong("datatype.id");
        boolean isInteger = typeId == DataTypeEnum.INTEGER.getDbId();
        if (!isInteger && typeId != DataTypeEnum.NUMBERIC.getDbId() && typeId != DataTypeEnum.AMOUNT.getDbId()) {
            return value;
        }
        BigDecimal number;
        try {
            number = new BigDecimal(value.trim());
        } catch (NumberFormatException e) {
            throw new KDBizException(ResManager.loadKDString("“{0}”请输入数值。", "TaxResultHelper_0", "swc-hsas-business",
                field.getString("name")));
        }
        int scale = 0;
        if (!isInteger) {
            DynamicObject precision = field.getDynamicObject("dataprecision") == null ? null
                : new SWCDataServiceHelper("hsbs_dataprecision").queryOne("id,scale", field.getLong("dataprecision.id"));
            scale = precision == null ? 2 : precision.getInt("scale");
        }
        return number.setScale(scale, ItemDataUtils.getRoundingMode(field.getLong("dataround.id"))).toPlainString();
    }

    /**
     * Every use of one third-party tax field value of an employee, tax unit, tax category and period,
     * newest first, as maps with payrolltask, calpersonid, modifytime, value and usevalue.
     */
    public static List<Map<String, Object>> querySameTrdTaxFieldUseLog(Long employeeId, Long taxUnitId, Long taxCategoryId,
        Long trdTaxFieldId, String belongPeriod) {
        QFilter filter = new QFilter("employee.id", "=", employeeId);
        filter.and("taxunit.id", "=", taxUnitId);
        filter.and("taxcategory.id", "=", taxCategoryId);
        filter.and("trdtaxfield.id", "=", trdTaxFieldId);
        filter.and("belongperiod", "=", belongPeriod);
        DynamicObject[] logs = new SWCDataServiceHelper("hsas_taxresultuselog").query(
            "id,payrolltask,calpersonid,modifytime,value,usevalue", new QFilter[] {filter}, "modifytime desc");
        List<Map<String, Object>> result = new ArrayList<>(logs.length);
        for (DynamicObject log : logs) {
            Map<String, Object> row = new HashMap<>(8);
            row.put("payrolltask", log.getLong("payrolltask.id"));
            row.put("calpersonid", log.getLong("calpersonid"));
            row.put("modifytime", log.getDate("modifytime"));
            row.put("value", log.getString("value"));
            row.put("usevalue", log.getString("usevalue"));
            result.add(row);
        }
        return result;
    }
}
