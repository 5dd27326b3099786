// Stand-in for the host platform (kd.bos): hears that the form's data has been bound.
package kd.bos.form.events;

public interface AfterBindDataListener {
    void afterBindData(AfterBindDataEvent e);
}
