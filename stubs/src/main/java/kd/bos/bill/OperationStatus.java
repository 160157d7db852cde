// Stand-in for the platform's form states (add new, edit, view) of a show parameter and a view.
package kd.bos.bill;

public enum OperationStatus {
    ADDNEW, EDIT, VIEW
}
