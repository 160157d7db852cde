/*
 * Scene types of the tax import/export templates (hsas_taxtemplate.scenetype): which tax data a
 * template imports or exports.
 */
package kd.swc.hsas.common.enums;

import kd.swc.hsbp.common.model.SWCI18NParam;

public enum TaxImportExportTemplateSceneTypeEnums {

    /** 个税结果导入 */
    TAX_REPORT_IMPORT("1"),
    /** 个税报表导出 */
    TAX_REPORT_EXPORT("2"),
    TAX_PERSON_REPORT_EXPORT("1", new SWCI18NParam("个税人员报送导出", "TaxImportExportTemplateSceneTypeEnums_0", "swc-hsas-common")),
    TAX_DEDUCT_IMPORT("4", new SWCI18NParam("专项附加扣除导入", "TaxImportExportTemplateSceneTypeEnums_3", "swc-hsas-common"));

    private final String code;

    TaxImportExportTemplateSceneTypeEnums(String code) {
        this(code, null);
    }

    public String getCode() {
        return code;
    }

    private final SWCI18NParam i18nName;

    TaxImportExportTemplateSceneTypeEnums(String code, SWCI18NParam i18nName) {
        this.code = code;
        this.i18nName = i18nName;
    }

    public SWCI18NParam getI18nName() {
        return i18nName;
    }
}
