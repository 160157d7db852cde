// Stand-in for the platform's show parameter of a base-data or bill form (a record opened by its pk id).
package kd.bos.base;

import kd.bos.bill.BillOperationStatus;
import kd.bos.form.FormShowParameter;

public class BaseShowParameter extends FormShowParameter {
    private BillOperationStatus billOperationStatus;

    public void setBillStatus(BillOperationStatus status) {
        this.billOperationStatus = status;
        setBillStatus(status == null ? null : status.name());
    }

    public BillOperationStatus getBillOperationStatus() {
        return billOperationStatus;
    }
}
