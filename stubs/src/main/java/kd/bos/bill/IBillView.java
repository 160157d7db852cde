// Stand-in for the platform's bill view: a form view whose data is one bill with a bill state.
package kd.bos.bill;

import kd.bos.form.IFormView;

public interface IBillView extends IFormView {
    void setBillStatus(BillOperationStatus status);
}
