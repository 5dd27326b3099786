// Stand-in for the host platform (kd.bos): a watermark setting, a JSON bean holding the text to print.
package kd.bos.form.watermark;

public class WaterMark {
    private String text;

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }
}
