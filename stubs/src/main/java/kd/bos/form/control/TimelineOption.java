// Stand-in for the host platform (kd.bos): one entry of a timeline: label, content, status and dot.
package kd.bos.form.control;

public class TimelineOption {
    private TimelineContentOption content;
    private TimelineLabelOption label;
    private String status;
    private String dotDisplay;

    public void setContent(TimelineContentOption content) {
        this.content = content;
    }

    public void setLabel(TimelineLabelOption label) {
        this.label = label;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setDotDisplay(String dotDisplay) {
        this.dotDisplay = dotDisplay;
    }

    @Override
    public String toString() {
        return label + " | " + content + " (" + status + ", " + dotDisplay + ")";
    }

    public enum Status {
        FINISH("finish");

        private final String value;

        Status(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    public enum DotDisplay {
        DEFAULT("default");

        private final String value;

        DotDisplay(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }
}
