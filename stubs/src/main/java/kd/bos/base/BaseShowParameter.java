// Stand-in for the platform's show parameter of a base-data or bill form: a record opened by its
// pk id, with its bill state.
package kd.bos.base;

import kd.bos.bill.BillOperationStatus;
import kd.bos.form.FormShowParameter;
import kd.bos.bill.BillShowParameter;

public class BaseShowParameter extends FormShowParameter {
    private static final long serialVersionUID = 1L;
    private BillOperationStatus billStatus = BillOperationStatus.ADDNEW;

    public BillOperationStatus getBillStatus() {
        return billStatus;
    }

    public void setBillStatus(BillOperationStatus billStatus) {
        this.billStatus = billStatus;
    }

    private BillOperationStatus billOperationStatus;

    public BillOperationStatus getBillOperationStatus() {
        return billOperationStatus;
    }
    private String permissionItemId;

    /** The permission item the opened page checks. */
    public void setPermissionItemId(String permissionItemId) {
        this.permissionItemId = permissionItemId;
    }

    public String getPermissionItemId() {
        return permissionItemId;
    }
}
