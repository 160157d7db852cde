// Stand-in for the platform's Submit operation: the FormOperate a submit operation hands to plug-ins.
package kd.bos.entity.operate;

import kd.bos.dataentity.OperateOption;
import kd.bos.form.IFormView;
import kd.bos.form.operate.FormOperate;

public class Submit extends FormOperate {
    public Submit(String operateKey, String type, OperateOption option, IFormView view) {
        super(operateKey, type, option, view);
    }
}
