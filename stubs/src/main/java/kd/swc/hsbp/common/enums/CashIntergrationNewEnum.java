// Stand-in for the payroll library's cash integration systems that a pay subject pays through,
// by id.
package kd.swc.hsbp.common.enums;

public enum CashIntergrationNewEnum {
    SKY(1L), GALAXY(2L);

    private final Long id;

    CashIntergrationNewEnum(Long id) {
        this.id = id;
    }

    public Long getId() {
        return id;
    }
}
