// Stand-in for the payroll library's business change helper: adds fields to, or removes them from,
// the set of fields whose changes count as business changes of a data entity (kept in its state).
package kd.swc.hsbp.business.datachanged;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Host;

public final class BizChangedHelper {
    private BizChangedHelper() {
    }

    public enum OperateEnum {
        ADD, DELETE, RETAIN
    }

    public static void operateBizChangedSet(DynamicObject data, List<String> fields, OperateEnum operate) {
        if (operate == OperateEnum.ADD) {
            data.getDataEntityState().getBizChangedFields().addAll(fields);
        } else if (operate == OperateEnum.RETAIN) {
            data.getDataEntityState().getBizChangedFields().retainAll(fields);
        } else {
            data.getDataEntityState().getBizChangedFields().removeAll(fields);
        }
        Host.log(data.getDataEntityType().getName(), "bizChanged " + operate, fields);
    }
}
