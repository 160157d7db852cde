// Stand-in for the platform's bill view: the view of a form whose metadata type is "bill"; its bill
// state is logged when a plug-in sets it.
package kd.bos.mvc.bill;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.IBillView;
import kd.bos.form.FormShowParameter;
import kd.bos.host.Metadata;
import kd.bos.mvc.form.FormView;

public class BillView extends FormView implements IBillView {
    private BillOperationStatus billStatus;

    public BillView(FormShowParameter showParameter, Metadata.FormMeta meta, FormView parent) {
        super(showParameter, meta, parent);
    }

    @Override
    public void setBillStatus(BillOperationStatus status) {
        this.billStatus = status;
        log("billStatus", status);
    }

    public BillOperationStatus getBillStatus() {
        return billStatus;
    }
}
