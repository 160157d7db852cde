// Stand-in for the platform's Audit operation: the FormOperate a audit operation hands to plug-ins.
package kd.bos.entity.operate;

import kd.bos.dataentity.OperateOption;
import kd.bos.form.IFormView;
import kd.bos.form.operate.FormOperate;

public class Audit extends FormOperate {
    public Audit(String operateKey, String type, OperateOption option, IFormView view) {
        super(operateKey, type, option, view);
    }
}
