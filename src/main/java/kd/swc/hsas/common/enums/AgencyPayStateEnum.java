/*
 * Agency-payment state of a pay detail (hsas_paydetail.agencypaystate): whether an agency pay bill
 * has been generated for it.
 */
package kd.swc.hsas.common.enums;

public enum AgencyPayStateEnum {
    /** 未生成代发单 */
    NOT_GENERATE("0"),
    /** 已生成代发单 */
    GENERATED("1");

    private final String code;

    AgencyPayStateEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
