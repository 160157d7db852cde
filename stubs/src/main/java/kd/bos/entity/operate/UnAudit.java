// Stand-in for the platform's UnAudit operation: the FormOperate a unaudit operation hands to plug-ins.
package kd.bos.entity.operate;

import kd.bos.dataentity.OperateOption;
import kd.bos.form.IFormView;
import kd.bos.form.operate.FormOperate;

public class UnAudit extends FormOperate {
    public UnAudit(String operateKey, String type, OperateOption option, IFormView view) {
        super(operateKey, type, option, view);
    }
}
