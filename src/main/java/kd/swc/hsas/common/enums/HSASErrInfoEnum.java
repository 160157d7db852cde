// Messages of the payroll application; getMsg puts the given arguments into the message's {n}
// places.
package kd.swc.hsas.common.enums;

import java.text.MessageFormat;

import kd.bos.dataentity.resource.ResManager;

public enum HSASErrInfoEnum {
    APPROVE_BILL_PREVIEW_TIPS("当前为审批单预览，最多展示{0}条核算记录。", "HSASErrInfoEnum_0");

    private final String msg;
    private final String resKey;

    HSASErrInfoEnum(String msg, String resKey) {
        this.msg = msg;
        this.resKey = resKey;
    }

    public String getMsg(Object... args) {
        String text = ResManager.loadKDString(msg, resKey, "swc-hsas-common");
        return args == null || args.length == 0 ? text : MessageFormat.format(text, args);
    }
}
