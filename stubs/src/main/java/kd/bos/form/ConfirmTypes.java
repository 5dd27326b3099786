// Stand-in for the host platform (kd.bos): kinds of confirm box.
package kd.bos.form;

public enum ConfirmTypes {
    Default, Delete, Save
}
