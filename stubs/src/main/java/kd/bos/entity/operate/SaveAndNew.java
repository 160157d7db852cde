// Stand-in for the platform's save-and-new operation: a save after which the page starts a new record.
package kd.bos.entity.operate;

import kd.bos.dataentity.OperateOption;
import kd.bos.form.IFormView;
import kd.bos.form.operate.FormOperate;

public class SaveAndNew extends FormOperate {
    public SaveAndNew(String operateKey, OperateOption option, IFormView view) {
        super(operateKey, "save", option, view);
    }
}
