/*
 * Fixed fields of an import template (template type "1"): the rows that every such template starts with, in this order, and that
 * the entry grid does not let the user delete or move. They are the employee columns that are
 * always matched on import. The income item column is fixed only when the template's tax category has an
 * income item name (the "income item config").
 */
package kd.swc.hsas.common.enums;

import kd.bos.dataentity.entity.DynamicObject;
import kd.swc.hsbp.common.model.SWCI18NParam;

import org.apache.commons.lang3.StringUtils;

public enum TaxImportExportTemplateImportFixedFieldEnum {
    EMPNUMBER("employee.empnumber", new SWCI18NParam("工号", "TaxImportExportTemplateImportFixedFieldEnum_0", "swc-hsas-common"), false),
    NAME("employee.name", new SWCI18NParam("姓名", "TaxImportExportTemplateImportFixedFieldEnum_1", "swc-hsas-common"), false),
    CARDTYPE("hsbs_percre.credentialstype.name", new SWCI18NParam("证件类型", "TaxImportExportTemplateImportFixedFieldEnum_2", "swc-hsas-common"), false),
    CARDNO("hsbs_percre.number", new SWCI18NParam("证件号码", "TaxImportExportTemplateImportFixedFieldEnum_3", "swc-hsas-common"), false),
    TAXABLEITEM("taxableitem", new SWCI18NParam("所得项目", "TaxImportExportTemplateImportFixedFieldEnum_4", "swc-hsas-common"), true);

    private final String systemFieldNumber;
    private final SWCI18NParam fieldName;
    private final boolean needIncomeItem;

    TaxImportExportTemplateImportFixedFieldEnum(String systemFieldNumber, SWCI18NParam fieldName, boolean needIncomeItem) {
        this.systemFieldNumber = systemFieldNumber;
        this.fieldName = fieldName;
        this.needIncomeItem = needIncomeItem;
    }

    public String getSystemFieldNumber() {
        return systemFieldNumber;
    }

    public SWCI18NParam getFieldName() {
        return fieldName;
    }

    /** Whether this field is fixed for a template with the given income item config. */
    public boolean isFixedWithConfig(DynamicObject incomeItemConfig) {
        return !needIncomeItem || (incomeItemConfig != null && StringUtils.isNotEmpty(incomeItemConfig.getString("taxableitemname")));
    }

    public static TaxImportExportTemplateImportFixedFieldEnum getEnumBySystemFieldNumber(String field) {
        for (TaxImportExportTemplateImportFixedFieldEnum value : values()) {
            if (value.systemFieldNumber.equals(field)) {
                return value;
            }
        }
        return null;
    }

    /** Number of leading fixed rows of a template with the given income item config. */
    public static int getFixedFieldCountForImportWithConfig(DynamicObject incomeItemConfig) {
        int count = 0;
        for (TaxImportExportTemplateImportFixedFieldEnum value : values()) {
            if (value.isFixedWithConfig(incomeItemConfig)) {
                count++;
            }
        }
        return count;
    }
}
