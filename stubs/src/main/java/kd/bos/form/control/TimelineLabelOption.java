// Stand-in for the host platform (kd.bos): the label of a timeline entry and its secondary text.
package kd.bos.form.control;

public class TimelineLabelOption {
    private final TimelineText title;
    private final TimelineText subTitle;

    public TimelineLabelOption(TimelineText title, TimelineText subTitle) {
        this.title = title;
        this.subTitle = subTitle;
    }

    @Override
    public String toString() {
        return title + (subTitle.toString().isEmpty() ? "" : " " + subTitle);
    }
}
