// Stand-in for the host platform (kd.bos): a multilingual text; only the Chinese text is kept.
package kd.bos.dataentity.entity;

public class LocaleString {
    private final String text;

    public LocaleString(Object text) {
        this.text = text == null ? null : text.toString();
    }

    public String getLocaleValue_zh_CN() {
        return text;
    }

    @Override
    public String toString() {
        return text;
    }
}
