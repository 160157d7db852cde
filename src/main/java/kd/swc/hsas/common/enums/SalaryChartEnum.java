/*
 * The series a salary dashboard can show. The code joins the aggregation type and the salary
 * result field ("sum-totalsalary": gross salary summed per period; "avg-..." the per-person
 * average), and the name is the default series caption.
 */
package kd.swc.hsas.common.enums;

import kd.bos.dataentity.resource.ResManager;

public enum SalaryChartEnum {

    SUM_TOTALSALARY("sum-totalsalary", "sum", "totalsalary", "应发合计（按月计）", "SalaryChartEnum_0"),
    SUM_NETSALARY("sum-netsalary", "sum", "netsalary", "实发合计（按月计）", "SalaryChartEnum_1"),
    AVG_TOTALSALARY("avg-totalsalary", "avg", "totalsalary", "人均应发（按次计）", "SalaryChartEnum_2"),
    AVG_NETSALARY("avg-netsalary", "avg", "netsalary", "人均实发（按次计）", "SalaryChartEnum_3");

    private final String code;
    private final String type;
    private final String filed;
    private final String name;
    private final String resId;

    SalaryChartEnum(String code, String type, String filed, String name, String resId) {
        this.code = code;
        this.type = type;
        this.filed = filed;
        this.name = name;
        this.resId = resId;
    }

    /** Returns the entry with this code, or null for an unknown code. */
    public static SalaryChartEnum getEnumByCode(String code) {
        for (SalaryChartEnum value : values()) {
            if (value.code.equals(code)) {
                return value;
            }
        }
        return null;
    }

    public String getCode() {
        return code;
    }

    public String getType() {
        return type;
    }

    public String getFiled() {
        return filed;
    }

    public String getName() {
        return ResManager.loadKDString(name, resId, "swc-hsas-common", new Object[0]);
    }
}
