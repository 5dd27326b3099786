// Stand-in for the host platform (kd.bos): the size and margins of a shown form.
package kd.bos.form;

public class StyleCss {
    private String width;
    private String height;
    private String marginLeft;
    private String marginRight;

    public void setWidth(String width) {
        this.width = width;
    }

    public void setHeight(String height) {
        this.height = height;
    }

    public String getWidth() {
        return width;
    }

    public String getHeight() {
        return height;
    }

    public void setMarginLeft(String marginLeft) {
        this.marginLeft = marginLeft;
    }

    public void setMarginRight(String marginRight) {
        this.marginRight = marginRight;
    }
}
