/*
 * Stamps a watermark text on images and PDF pages, and passes other files through unchanged. The
 * text is fixed at construction and ends with the user's name. Before the name comes either the
 * setting stored in a global parameter under the record entity key, or a custom WaterMarkExtInfo
 * text. mark picks the path by file extension. For a PDF, each page gets a transparent image of
 * its own size carrying the same rotated text that drawText draws. isOnSysWatermark lets callers
 * check whether an organization has the system watermark turned on.
 */
package kd.eafc.common.watermask;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.watermark.WaterMark;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.eafc.common.helper.ConfigHelper;
import kd.eafc.common.util.StringUtil;

import org.apache.commons.lang3.StringUtils;
import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory;

/**
 * 打水印：把水印文字（设置文字 + 操作人）斜印在图片和 PDF 的每一页上，其他类型的文件原样输出
 */
public class PrintWaterMarkHelper {

    /**
     * 开启系统水印的组织 id（全局参数，逗号分隔）
     */
    private static final String SYS_WATERMARK_ORGS = "sys_watermark_orgs";

    /**
     * The joined text is drawn on every image or page, and it may be empty.
     */
    private final String text;

    /**
     * 系统水印
     *
     * @param waterRecordEntity 打水印记录单码，水印设置以它为参数键
     * @param userId            当前用户主键
     */
    public PrintWaterMarkHelper(String waterRecordEntity, Long userId) {
        WaterMark waterMark = getWaterMarkInfoFromSetting(waterRecordEntity);
        DynamicObject user = BusinessDataServiceHelper.loadSingle(userId, "bos_user");
        // A missing setting leaves only the user's name, and a missing user leaves only the
        // setting text.
        this.text = joinText(waterMark == null ? null : waterMark.getText(), user);
    }

    /**
     * 自定义水印
     */
    public PrintWaterMarkHelper(WaterMarkExtInfo extInfo, DynamicObject user) {
        // extInfo must not be null, while user may be.
        this.text = joinText(extInfo.getText(), user);
    }

    /**
     * 组织是否开启系统水印
     */
    public static boolean isOnSysWatermark(Long orgId) {
        String orgs = ConfigHelper.getValue(SYS_WATERMARK_ORGS);
        // The list is split on commas and spaces, so "1, 2" yields 1 and 2, and organization 2
        // matches. A null orgId is compared as "null".
        return orgs != null && Arrays.asList(StringUtils.split(orgs, ", ")).contains(String.valueOf(orgId));
    }

    /**
     * 水印设置（全局参数中以打水印记录单码为键的 JSON），未设置时为 null
     */
    public static WaterMark getWaterMarkInfoFromSetting(String waterRecordEntity) {
        String json = ConfigHelper.getValue(waterRecordEntity);
        return StringUtils.isBlank(json) ? null : JSON.parseObject(json, WaterMark.class);
    }

    /**
     * 按文件名的扩展名给文件加水印后写入 out
     */
    public void mark(InputStream in, String fileName, OutputStream out) throws IOException {
        // getFileExt returns an empty string for a blank name, so such files take the pass-through
        // path.
        String ext = StringUtil.getFileExt(fileName).toLowerCase();
        // The whole input is read into memory so it can be decoded or copied out unchanged.
        byte[] content = in.readAllBytes();
        if ("pdf".equals(ext)) {
            markPdf(content, out);
            return;
        }
        // Only extensions ImageIO can write are decoded, so the image can be written back in the
        // same format. Data ImageIO cannot read gives null.
        BufferedImage image = Arrays.asList(ImageIO.getWriterFormatNames()).contains(ext)
                ? ImageIO.read(new ByteArrayInputStream(content)) : null;
        if (image == null) {
            // Unsupported or unreadable files are copied out exactly as read.
            out.write(content);
            return;
        }
        Graphics2D g = image.createGraphics();
        drawText(g, image.getWidth(), image.getHeight());
        g.dispose();
        ImageIO.write(image, ext, out);
    }

    private void markPdf(byte[] content, OutputStream out) throws IOException {
        try (PDDocument document = Loader.loadPDF(content)) {
            for (PDPage page : document.getPages()) {
                PDRectangle box = page.getMediaBox();
                // The size comes from the media box in points, truncated and kept at least 1:
                // 595.27 x 841.89 gives 595 x 841.
                BufferedImage layer = new BufferedImage(Math.max(1, (int) box.getWidth()), Math.max(1, (int) box.getHeight()),
                        BufferedImage.TYPE_INT_ARGB);
                Graphics2D g = layer.createGraphics();
                drawText(g, layer.getWidth(), layer.getHeight());
                g.dispose();
                try (PDPageContentStream stream = new PDPageContentStream(document, page,
                        PDPageContentStream.AppendMode.APPEND, true, true)) {
                    stream.drawImage(LosslessFactory.createFromImage(document, layer), box.getLowerLeftX(),
                            box.getLowerLeftY(), box.getWidth(), box.getHeight());
                }
            }
            // The document is saved after every page is stamped, and try-with-resources closes it.
            document.save(out);
        }
    }

    /**
     * 半透明灰色文字，居中，斜 30 度
     */
    private void drawText(Graphics2D g, int width, int height) {
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.35f));
        g.setColor(Color.GRAY);
        // The font size is a tenth of the shorter side, at least 12: 800 x 600 gives 60, and 100 x
        // 80 gives 12.
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, Math.max(12, Math.min(width, height) / 10)));
        FontMetrics metrics = g.getFontMetrics();
        // Rotating by -30 degrees around the centre tilts the text up to the right, because y
        // grows downward.
        g.rotate(Math.toRadians(-30), width / 2.0, height / 2.0);
        // The x offset centres the text by its width, and adding half the ascent brings its middle
        // near the centre line.
        g.drawString(text, (width - metrics.stringWidth(text)) / 2, height / 2 + metrics.getAscent() / 2);
    }

    private static String joinText(String settingText, DynamicObject user) {
        String userName = user == null ? null : user.getString("name");
        // Blank parts are dropped and the rest trimmed: " Copy " and "User" give "Copy User", and
        // two blank parts give an empty string.
        return Stream.of(settingText, userName).filter(StringUtils::isNotBlank).map(String::trim).collect(Collectors.joining(" "));
    }
}
