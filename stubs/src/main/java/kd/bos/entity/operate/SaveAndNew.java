// Stand-in for the platform's save-and-new operation.
package kd.bos.entity.operate;

import kd.bos.dataentity.OperateOption;
import kd.bos.form.IFormView;

public class SaveAndNew extends Save {
    public SaveAndNew(String operateKey, String type, OperateOption option, IFormView view) {
        super(operateKey, type, option, view);
    }

    /** The operation the save-and-new was started as. */
    public String getOriOperateKey() {
        return getOperateKey();
    }
}
