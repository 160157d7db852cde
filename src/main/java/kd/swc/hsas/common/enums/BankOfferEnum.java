/*
 * Bank-offer state of a pay detail (hsas_paydetail.bankofferstatus): not exported, exported to a
 * bank offer file, or invalidated so that it may be exported again.
 */
package kd.swc.hsas.common.enums;

public enum BankOfferEnum {
    /** 未导出 */
    UNDEXPORT("0"),
    /** 已导出 */
    EXPORTED("1"),
    /** 已失效 */
    INVALIDED("2");

    private final String code;

    BankOfferEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    /**
     * The states from which a pay detail may be exported to a bank offer file.
     */
    public static String[] getBankOfferArray() {
        return new String[] {UNDEXPORT.getCode(), INVALIDED.getCode()};
    }
}
