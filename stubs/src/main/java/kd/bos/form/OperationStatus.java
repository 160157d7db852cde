// Stand-in for the platform's form states.
package kd.bos.form;

public enum OperationStatus {
    ADDNEW, EDIT, VIEW
}
