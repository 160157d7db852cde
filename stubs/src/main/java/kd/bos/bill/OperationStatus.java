// Stand-in for the platform's bill form states.
package kd.bos.bill;

public enum OperationStatus {
    ADDNEW, EDIT, VIEW
}
