// Stand-in for the host platform (kd.bos): a split container; a panel of it can be collapsed.
package kd.bos.form.control;

public class SplitContainer extends Control {
    public void setCollapse(String panelKey, boolean collapse) {
        host.Host.say("split " + key + ": " + panelKey + (collapse ? " collapsed" : " expanded"));
    }
}
