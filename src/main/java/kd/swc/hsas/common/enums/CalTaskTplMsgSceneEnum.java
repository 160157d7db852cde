/*
 * The failure scenes of creating payroll calculation tasks from a task template, in the order the
 * template's notify entry lists them; each scene's message template is found by "hsas_" + code.
 */
package kd.swc.hsas.common.enums;

public enum CalTaskTplMsgSceneEnum {
    TASKTPLCALLFAIL("tasktplcallfail"),
    PAYROLLGROUPCALLFAIL("payrollgroupcallfail"),
    CALPAYROLLSCENECALLFAIL("calpayrollscenecallfail"),
    CALPERIODCALLFAIL("calperiodcallfail"),
    CALPERSONRULECALLFAIL("calpersonrulecallfail"),
    CALLISTVIEWCALLFAIL("calllistviewcallfail"),
    TASKNEWDATAFAIL("tasknewdatafail");

    private final String code;

    CalTaskTplMsgSceneEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
