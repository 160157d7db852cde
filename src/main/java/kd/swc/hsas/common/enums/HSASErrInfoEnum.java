// Product enum: error and notice texts of the payroll application, with their resource keys.
package kd.swc.hsas.common.enums;

import kd.bos.dataentity.resource.ResManager;
import java.text.MessageFormat;

public enum HSASErrInfoEnum {

    EMPLOYEE_TAX_CN_EXISTS_OBJDECT_DATA("员工“{0}”在纳税单位“{1}”下已有员工个税信息，是否打开已有数据？",
            "HSASErrInfoEnum_0"),
    PAY_SETTING_BANKCARD_NOT_MATCH_EMPLOYEE("银行卡号与员工的银行卡不匹配。", "HSASErrInfoEnum_1"),
    APPROVE_BILL_PREVIEW_TIPS("当前为审批单预览，最多展示{0,number,#}条核算记录。", "HSASErrInfoEnum_3"),
    PAYROLL_GROUP_ERROR_WHEN_OPEN_SAL_SUM_SWITCH("适用场景均未发布工资条，无法汇总工资数据，请先在适用场景中打开“是否发布工资条”。",
            "HSASErrInfoEnum_2");

    /**
     * Resource project for every lookup here; the varargs getMsg spells out the same value as a
     * literal.
     */
    private static final String PROJECT = "swc-hsas-common";

    private final String msg;
    private final String resKey;

    HSASErrInfoEnum(String msg, String resKey) {
        this.msg = msg;
        this.resKey = resKey;
    }

    public String getMsg() {
        // Loads the text without arguments, so placeholders such as {0} stay in it; a call to
        // getMsg() with no arguments binds here, not to the varargs overload.
        return ResManager.loadKDString(msg, resKey, PROJECT);
    }

    /** The message with its {n} slots filled from args. */
    public String getInfo(Object[] args) {
        return ResManager.loadKDString(msg, resKey, PROJECT, args);
    }

    public String getMsg(Object... args) {
        String text = ResManager.loadKDString(msg, resKey, "swc-hsas-common");
        // Null or empty args return the loaded text as is; otherwise MessageFormat fills it. For
        // example, APPROVE_BILL_PREVIEW_TIPS with 1000 shows 1000 rather than 1,000, because
        // {0,number,#} drops grouping.
        return args == null || args.length == 0 ? text : MessageFormat.format(text, args);
    }
}
