// Stand-in for the payroll library's change types of a tax person report record against the last
// period: new, reduced, changed, unchanged.
package kd.swc.hsbp.common.enums;

public enum TaxPersonRecordChangeEnums {
    NEW("1"), REDUCE("2"), CHANGE("3"), UNCHANGE("4");

    private final String code;

    TaxPersonRecordChangeEnums(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
