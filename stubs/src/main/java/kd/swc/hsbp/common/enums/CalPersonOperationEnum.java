// Stand-in for the payroll library's operations on calculation persons and tasks: each has the operation key of its button, a display name and a permission item.
package kd.swc.hsbp.common.enums;

public enum CalPersonOperationEnum {
    OP_CAL("donothing_cal", "计算", "4730fc9f000025ae"),
    CANCEL_CAL("donothing_cancelcal", "计算回滚", "4730fc9f000026ae"),
    OP_VIEWCALREPORTHIS("donothing_viewcalreporthis", "查看计算记录", "47150e89000000ac"),
    OP_AUDIT("donothing_audit", "审核", "47156aff000000ac"),
    OP_UNAUDIT("donothing_unaudit", "反审核", "47160c2b000000ac"),
    OP_APPROVE("approve", "审批通过", "4730fc9f000027ae"),
    OP_DISAPPROVE("disapprove", "审批不通过", "4730fc9f000028ae"),
    OP_CREATEAPPROVE("createapprove", "生成审批单", "4730fc9f000029ae"),
    OP_SHOWAPPROVEDETAIL("showapprovedetail", "查看审批单", "47150e89000000ac"),
    OP_CREATEPAY("createpay", "生成发放明细", "4730fc9f000030ae"),
    OP_VIEWPAYDETAIL("donothing_viewpaydetail", "查看发放明细", "47150e89000000ac"),
    OP_DELDETAIL("deletepaydetail", "删除发放明细", "4730fc9f000031ae"),
    OP_DELETE("delete", "删除", "4715e1f1000000ac"),
    OP_ABANDON("abandon", "废弃", "4730fc9f000032ae"),
    OP_CREATESALARY("createsalary", "发布工资条", "4730fc9f000033ae"),
    OP_RECOVERSALARY("recoversalary", "回收工资条", "4730fc9f000034ae"),
    OP_PRINTSALARYSLIP("printsalaryslip", "打印工资条", "4730fc9f000035ae"),
    OP_ADDCALPERSON("addcalperson", "添加核算人员", "4730fc9f000036ae"),
    OP_ADDEXCCALPERSON("addexccalperson", "添加例外人员", "4730fc9f000036ae"),
    OP_ADDHISCALPERSON("addhiscalperson", "添加历史人员", "4730fc9f000036ae"),
    OP_DELCALPERSON("delcalperson", "删除核算人员", "4730fc9f000037ae"),
    OP_REFRESH("refreshcalperson", "刷新核算名单", "4730fc9f000038ae"),
    OP_CAL_RESULT_COVER("calresultcover", "计算结果覆盖", "4730fc9f000039ae"),
    OP_VIEW_COVER_DATA("viewcoverdata", "查看覆盖数据", "47150e89000000ac"),
    OP_IMPORT("importcoverdata", "导入覆盖数据", "4730fc9f000039ae"),
    OP_VIEW_IMPORT_DATA("viewimportdata", "查看导入数据", "47150e89000000ac"),
    OP_IMPORT_PRORATION("importproration", "导入分段数据", "4730fc9f000040ae"),
    OP_PRORATION_COVER("prorationcover", "分段覆盖", "4730fc9f000040ae"),
    OP_VIEWBAKINFO("viewbakinfo", "查看备份信息", "47150e89000000ac"),
    OP_VIEW_OP_LOG("viewoplog", "查看操作日志", "47150e89000000ac");

    private final String operationKey;
    private final String operationName;
    private final String permission;

    CalPersonOperationEnum(String operationKey, String operationName, String permission) {
        this.operationKey = operationKey;
        this.operationName = operationName;
        this.permission = permission;
    }

    public String getOperationKey() {
        return operationKey;
    }

    public String getOperationName() {
        return operationName;
    }

    public String getPermission() {
        return permission;
    }

    /** The operation of a button's operation key, or null for keys that are none of these. */
    public static CalPersonOperationEnum getCalOperationEnum(String operationKey) {
        for (CalPersonOperationEnum value : values()) {
            if (value.operationKey.equals(operationKey)) {
                return value;
            }
        }
        return null;
    }
}
