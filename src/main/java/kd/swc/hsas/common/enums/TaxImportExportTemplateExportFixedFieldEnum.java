/*
 * Fixed fields of an export template (template type "2"): the rows that every such template starts with, in this order, and that
 * the entry grid does not let the user delete or move. They are the employee columns that are
 * always exported. The income item column is fixed only when the template's tax category has an
 * income item name (the "income item config").
 */
package kd.swc.hsas.common.enums;

import kd.bos.dataentity.entity.DynamicObject;
import kd.swc.hsbp.common.model.SWCI18NParam;

import org.apache.commons.lang3.StringUtils;

public enum TaxImportExportTemplateExportFixedFieldEnum {
    EMPNUMBER("employee.empnumber", new SWCI18NParam("工号", "TaxImportExportTemplateExportFixedFieldEnum_0", "swc-hsas-common"), false),
    NAME("employee.name", new SWCI18NParam("姓名", "TaxImportExportTemplateExportFixedFieldEnum_1", "swc-hsas-common"), false),
    CARDTYPE("hsbs_percre.credentialstype.name", new SWCI18NParam("证件类型", "TaxImportExportTemplateExportFixedFieldEnum_2", "swc-hsas-common"), false),
    CARDNO("hsbs_percre.number", new SWCI18NParam("证件号码", "TaxImportExportTemplateExportFixedFieldEnum_3", "swc-hsas-common"), false),
    TAXABLEITEM("taxableitem", new SWCI18NParam("所得项目", "TaxImportExportTemplateExportFixedFieldEnum_4", "swc-hsas-common"), true);

    private final String systemFieldNumber;
    private final SWCI18NParam fieldName;
    private final boolean needIncomeItem;

    TaxImportExportTemplateExportFixedFieldEnum(String systemFieldNumber, SWCI18NParam fieldName, boolean needIncomeItem) {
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

    public static TaxImportExportTemplateExportFixedFieldEnum getEnumBySystemFieldNumber(String field) {
        for (TaxImportExportTemplateExportFixedFieldEnum value : values()) {
            if (value.systemFieldNumber.equals(field)) {
                return value;
            }
        }
        return null;
    }

    /** Number of leading fixed rows of a template with the given income item config. */
    public static int getFixedFieldCountForExportWithConfig(DynamicObject incomeItemConfig) {
        int count = 0;
        for (TaxImportExportTemplateExportFixedFieldEnum value : values()) {
            if (value.isFixedWithConfig(incomeItemConfig)) {
                count++;
            }
        }
        return count;
    }
}
