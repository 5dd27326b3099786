// Stand-in for the host platform (kd.bos): a text of a timeline with its style.
package kd.bos.form.control;

import kd.bos.dataentity.entity.LocaleString;

public class TimelineText {
    private final LocaleString text;
    private final TimeLineStyle style;

    public TimelineText(LocaleString text, TimeLineStyle style) {
        this.text = text;
        this.style = style;
    }

    @Override
    public String toString() {
        return text.getLocaleValue_zh_CN();
    }
}
