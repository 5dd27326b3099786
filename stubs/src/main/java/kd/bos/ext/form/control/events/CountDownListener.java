// Stand-in for the host platform (kd.bos): hears the end of a countdown.
package kd.bos.ext.form.control.events;

public interface CountDownListener {
    void onCountDownEnd(CountDownEvent evt);
}
