// Stand-in for the host platform (kd.bos): a countdown control; when its time is up the client tells the countdown listeners.
package kd.bos.ext.form.control;

import kd.bos.ext.form.control.events.CountDownEvent;
import kd.bos.ext.form.control.events.CountDownListener;
import kd.bos.form.control.Control;

public class CountDown extends Control {
    private int duration;

    public void addCountDownListener(CountDownListener listener) {
        listeners.add(listener);
    }

    /** Starts the countdown again with this many seconds. */
    public void setDuration(int seconds) {
        duration = seconds;
        host.Host.say("countdown " + key + ": " + seconds + "s");
    }

    /** The time is up: the listeners hear of it. */
    public void end() {
        for (CountDownListener l : listeners(CountDownListener.class)) {
            l.onCountDownEnd(new CountDownEvent(this));
        }
    }
}
