/*
 * Operations on payroll approval and agency pay bills, each with the permission item that guards
 * it.
 */
package kd.swc.hsas.common.enums;

public enum ApproveBillOperationEnum {
    /** 查询 */
    QUERY("47150e89000000ac");

    private final String permItemId;

    ApproveBillOperationEnum(String permItemId) {
        this.permItemId = permItemId;
    }

    public String getPermItemId() {
        return permItemId;
    }
}
