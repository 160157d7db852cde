/*
 * Scene types of a tax import/export template (hsas_taxtemplate.scenetype): person report export
 * "1", withholding declaration export "2", import of the tax bureau's withholding results "3" and
 * special additional deduction import "4". Template type "2" (export) offers 1 and 2, type "1"
 * (import) offers 3 and 4.
 */
package kd.swc.hsas.common.enums;

import kd.swc.hsbp.common.model.SWCI18NParam;

public enum TaxImportExportTemplateSceneTypeEnums {
    TAX_PERSON_REPORT_EXPORT("1", new SWCI18NParam("个税人员报送导出", "TaxImportExportTemplateSceneTypeEnums_0", "swc-hsas-common")),
    TAX_REPORT_EXPORT("2", new SWCI18NParam("个税扣缴申报导出", "TaxImportExportTemplateSceneTypeEnums_1", "swc-hsas-common")),
    TAX_REPORT_IMPORT("3", new SWCI18NParam("税局扣缴结果导入", "TaxImportExportTemplateSceneTypeEnums_2", "swc-hsas-common")),
    TAX_DEDUCT_IMPORT("4", new SWCI18NParam("专项附加扣除导入", "TaxImportExportTemplateSceneTypeEnums_3", "swc-hsas-common"));

    private final String code;
    private final SWCI18NParam i18nName;

    TaxImportExportTemplateSceneTypeEnums(String code, SWCI18NParam i18nName) {
        this.code = code;
        this.i18nName = i18nName;
    }

    public String getCode() {
        return code;
    }

    public SWCI18NParam getI18nName() {
        return i18nName;
    }
}
