// Stand-in for the host platform (kd.bos): the content of a timeline entry: a title and description lines.
package kd.bos.form.control;

import java.util.List;

public class TimelineContentOption {
    private final TimelineText title;
    private final List<TimelineText> descriptions;

    public TimelineContentOption(TimelineText title, List<TimelineText> descriptions) {
        this.title = title;
        this.descriptions = descriptions;
    }

    @Override
    public String toString() {
        return title + " " + descriptions;
    }
}
