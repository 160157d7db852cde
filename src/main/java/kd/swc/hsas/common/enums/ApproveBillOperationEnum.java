// Operations on a salary approval bill with the permission item each one is checked against.
package kd.swc.hsas.common.enums;

public enum ApproveBillOperationEnum {
    MODIFY("4715a0df000000ac"),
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
