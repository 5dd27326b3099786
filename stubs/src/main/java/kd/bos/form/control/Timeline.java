// Stand-in for the host platform (kd.bos): a timeline control; each option is one entry the client draws.
package kd.bos.form.control;

import java.util.List;

public class Timeline extends Control {
    public void setClientTimelineOptions(List<TimelineOption> options) {
        host.Host.say("timeline " + key + ":");
        for (TimelineOption o : options) {
            host.Host.say("  " + o);
        }
    }
}
