// Stand-in for the host platform (kd.bos): the colour of a timeline text.
package kd.bos.form.control;

public class TimeLineStyle {
    private final String color;

    public TimeLineStyle(String color) {
        this.color = color;
    }
}
