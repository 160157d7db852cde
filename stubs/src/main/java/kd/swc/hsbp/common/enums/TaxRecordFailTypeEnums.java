// Stand-in for the payroll library's failure types of tax declaration data generation.
package kd.swc.hsbp.common.enums;

import kd.swc.hsbp.common.model.SWCI18NParam;

public enum TaxRecordFailTypeEnums {
    NO_TAX_FILE("1", new SWCI18NParam("无有效个税档案", "TaxRecordFailTypeEnums_0", "swc-hsbp-common")),
    NO_CREDENTIAL("2", new SWCI18NParam("证件信息缺失", "TaxRecordFailTypeEnums_1", "swc-hsbp-common")),
    DATA_ERROR("3", new SWCI18NParam("数据校验失败", "TaxRecordFailTypeEnums_2", "swc-hsbp-common"));

    private final String code;
    private final SWCI18NParam i18nName;

    TaxRecordFailTypeEnums(String code, SWCI18NParam i18nName) {
        this.code = code;
        this.i18nName = i18nName;
    }

    public String getCode() {
        return code;
    }

    public SWCI18NParam getI18nName() {
        return i18nName;
    }

    public static TaxRecordFailTypeEnums getEnumByCode(String code) {
        for (TaxRecordFailTypeEnums value : values()) {
            if (value.code.equals(code)) {
                return value;
            }
        }
        return null;
    }
}
