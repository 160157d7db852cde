// Stand-in for the platform's Save operation: the FormOperate a save operation hands to plug-ins.
package kd.bos.entity.operate;

import kd.bos.dataentity.OperateOption;
import kd.bos.form.IFormView;
import kd.bos.form.operate.FormOperate;

public class Save extends FormOperate {
    public Save(String operateKey, String type, OperateOption option, IFormView view) {
        super(operateKey, type, option, view);
    }
}
