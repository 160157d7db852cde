// Stand-in for the platform's Delete operation: the FormOperate a delete operation hands to plug-ins.
package kd.bos.entity.operate;

import kd.bos.dataentity.OperateOption;
import kd.bos.form.IFormView;
import kd.bos.form.operate.FormOperate;

public class Delete extends FormOperate {
    public Delete(String operateKey, String type, OperateOption option, IFormView view) {
        super(operateKey, type, option, view);
    }
}
