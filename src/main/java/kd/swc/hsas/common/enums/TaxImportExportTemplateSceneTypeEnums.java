/*
 * Scene types of the tax import/export templates (hsas_taxtemplate.scenetype): which tax data a
 * template imports or exports.
 */
package kd.swc.hsas.common.enums;

public enum TaxImportExportTemplateSceneTypeEnums {

    /** 个税结果导入 */
    TAX_REPORT_IMPORT("1"),
    /** 个税报表导出 */
    TAX_REPORT_EXPORT("2");

    private final String code;

    TaxImportExportTemplateSceneTypeEnums(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
