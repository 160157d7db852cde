/*
 * Values of the "scene" field of a tax import/export template, used by the scene types that are
 * tied to neither a tax group nor a tax category: person report export and deduction import.
 */
package kd.swc.hsas.common.enums;

import kd.swc.hsbp.common.model.SWCI18NParam;

public enum TaxImportExportTemplateSceneEnums {
    TAX_PERSON_REPORT("1", new SWCI18NParam("个税人员报送", "TaxImportExportTemplateSceneEnums_0", "swc-hsas-common")),
    TAX_DEDUCT_IMPORT("2", new SWCI18NParam("专项附加扣除导入", "TaxImportExportTemplateSceneEnums_1", "swc-hsas-common"));

    private final String code;
    private final SWCI18NParam i18nName;

    TaxImportExportTemplateSceneEnums(String code, SWCI18NParam i18nName) {
        this.code = code;
        this.i18nName = i18nName;
    }

    public String getCode() {
        return code;
    }

    public SWCI18NParam getI18nName() {
        return i18nName;
    }

    public static TaxImportExportTemplateSceneEnums getByCode(String code) {
        for (TaxImportExportTemplateSceneEnums value : values()) {
            if (value.code.equals(code)) {
                return value;
            }
        }
        return null;
    }
}
