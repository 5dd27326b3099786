/*
 * Keeps a watermark text taken from a setting plus a free remark, and joins the two for the custom
 * watermark.
 */
package kd.eafc.common.watermask;

import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.form.watermark.WaterMark;

import org.apache.commons.lang3.StringUtils;

/**
 * 自定义水印：水印设置的文字加备注
 */
public class WaterMarkExtInfo {

    private String text;
    private String remark;

    public void init(WaterMark waterMark) {
        // A null setting clears the text.
        this.text = waterMark == null ? null : waterMark.getText();
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    /**
     * 水印文字，备注跟在设置文字之后
     */
    public String getText() {
        // Blank parts are skipped and the rest trimmed, so a remark alone becomes the whole text.
        return Stream.of(text, remark).filter(StringUtils::isNotBlank).map(String::trim).collect(Collectors.joining(" "));
    }
}
