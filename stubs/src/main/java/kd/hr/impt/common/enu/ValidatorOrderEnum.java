// Stand-in for the HR import framework's validator order: before or after the built-in checks, or not run.
package kd.hr.impt.common.enu;

public enum ValidatorOrderEnum {
    BEFORE, AFTER, IGNORE
}
