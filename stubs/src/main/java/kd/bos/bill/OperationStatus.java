// Stand-in for the host platform (kd.bos): the mode a form opens in.
package kd.bos.bill;

public enum OperationStatus {
    ADDNEW, EDIT, VIEW
}
