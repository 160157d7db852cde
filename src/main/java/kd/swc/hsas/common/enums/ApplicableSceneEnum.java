/*
 * Scenes of a history data migration template, built from its write task type and its "one period,
 * several times" switch. A fixed field (hsbs_fixedfield) lists the scenes it applies to in
 * applicablescene, and those where it is required in defaultmustinput, as ",code," lists.
 */
package kd.swc.hsas.common.enums;

public enum ApplicableSceneEnum {
    /** Data written into new calculation tasks (write task type "0"). */
    COMMON_AND_ADD("1"),
    /** Data written into existing calculation tasks, one time a period. */
    HIS_ONE_TIME("2"),
    /** Data written into existing calculation tasks, several times a period. */
    HIS_MUL_TIME("3");

    private final String code;

    ApplicableSceneEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
