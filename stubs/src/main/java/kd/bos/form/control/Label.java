// Stand-in for the host platform (kd.bos): a label; the text a plugin sets is shown.
package kd.bos.form.control;

public class Label extends Control {
    private String text;

    public void setText(String text) {
        this.text = text;
        host.Host.say("label " + key + ": " + text);
    }

    public String getText() {
        return text;
    }
}
