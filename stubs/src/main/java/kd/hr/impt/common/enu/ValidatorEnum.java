// Stand-in for the HR import framework's validator slots.
package kd.hr.impt.common.enu;

public enum ValidatorEnum {
    DATA_RULE_PERM_VALIDATOR, FUNCTION_PERM_VALIDATOR, MUST_INPUT_VALIDATOR, CUSTOM_VALIDATOR, FILL_IN_LEGAL_VALIDATOR
}
