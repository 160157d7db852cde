// Stand-in for the payroll library's common error messages: an error code and its text.
package kd.swc.hsbp.common.enums;

public enum SWCErrorInfoEnum {
    COMMON_DATA_RIGHT_CHANGED("1000200", "对不起，您的数据权限已发生变更，无法继续操作，请重新打开页面。");

    private final String errCode;
    private final String errInfo;

    SWCErrorInfoEnum(String errCode, String errInfo) {
        this.errCode = errCode;
        this.errInfo = errInfo;
    }

    public String getErrCode() {
        return errCode;
    }

    public String getErrInfo() {
        return errInfo;
    }
}
