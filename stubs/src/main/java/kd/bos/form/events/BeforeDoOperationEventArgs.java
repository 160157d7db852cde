// Stand-in for the platform's before-operation event: the source is the FormOperate.
package kd.bos.form.events;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.operate.FormOperate;

public class BeforeDoOperationEventArgs extends CancelableEventArgs {
    private static final long serialVersionUID = 1L;

    public BeforeDoOperationEventArgs(Object source) {
        super(source);
    }

    public String getOperateKey() {
        return ((FormOperate) getSource()).getOperateKey();
    }

    public ListSelectedRowCollection getListSelectedData() {
        return ((FormOperate) getSource()).getListSelectedData();
    }

    /** Narrows the rows the operation runs on. */
    public void setListSelectedData(ListSelectedRowCollection listSelectedData) {
        ((FormOperate) getSource()).setListSelectedData(listSelectedData);
    }
}
