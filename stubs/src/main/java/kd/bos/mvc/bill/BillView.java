// Stand-in for the platform's bill view: the view of a form of type "bill", whose bill status a
// plug-in may change (logged as "billStatus").
package kd.bos.mvc.bill;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.IBillView;
import kd.bos.bill.OperationStatus;
import kd.bos.form.FormShowParameter;
import kd.bos.host.Metadata;
import kd.bos.mvc.form.FormView;

public class BillView extends FormView implements IBillView {
    public BillView(FormShowParameter showParameter, Metadata.FormMeta meta, FormView parent) {
        super(showParameter, meta, parent);
    }

    @Override
    public void setBillStatus(BillOperationStatus billStatus) {
        if (showParameter instanceof BillShowParameter) {
            ((BillShowParameter) showParameter).setBillStatus(billStatus);
        }
        status = billStatus == BillOperationStatus.ADDNEW ? OperationStatus.ADDNEW
            : billStatus == BillOperationStatus.EDIT ? OperationStatus.EDIT : OperationStatus.VIEW;
        log("billStatus", billStatus.name());
    }
}
