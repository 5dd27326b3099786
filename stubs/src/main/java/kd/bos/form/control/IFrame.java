// Stand-in for the host platform (kd.bos): an embedded web page; the address it loads goes to the transcript.
package kd.bos.form.control;

public class IFrame extends Control {
    public void setSrc(String src) {
        host.Host.say("iframe " + key + " src " + src);
    }
}
