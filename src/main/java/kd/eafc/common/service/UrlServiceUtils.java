/*
 * Builds the preview descriptor for a file on the attachment server: a download URL, the file
 * type, and optionally the watermark settings serialized to JSON.
 */
package kd.eafc.common.service;

import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.context.RequestContext;
import kd.bos.form.watermark.WaterMark;
import kd.eafc.common.util.FileUtils;
import kd.eafc.common.watermask.PrintWaterMarkHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * 文件预览地址
 */
public class UrlServiceUtils {

    /**
     * 文件服务器地址的预览地址（url）与文件类型（fileType）；给出打水印记录单码且有水印设置时带上水印（waterMark）
     *
     * @param url               文件服务器地址
     * @param fileType          文件类型，为空时取地址的扩展名
     * @param option            预览选项（未使用）
     * @param waterRecordEntity 打水印记录单码，为空时不加水印
     */
    public static Map<String, String> getAttachmentPreviewUrlAndType(String url, String fileType, Object option, String waterRecordEntity) {
        Map<String, String> map = new HashMap<>(4);
        map.put("url", RequestContext.get().getClientFullContextPath() + "attachment/download.do?path=" + url);
        // A blank type falls back to the lower-case extension of the file's real path, through
        // FileUtils.getFileTypeByUrl.
        map.put("fileType", StringUtils.isBlank(fileType) ? FileUtils.getFileTypeByUrl(url) : fileType);
        // A null record code skips the lookup; with a code but no settings found, the map has no
        // "waterMark" key, leaving just url and fileType.
        WaterMark waterMark = waterRecordEntity == null ? null : PrintWaterMarkHelper.getWaterMarkInfoFromSetting(waterRecordEntity);
        if (waterMark != null) {
            map.put("waterMark", JSON.toJSONString(waterMark));
        }
        return map;
    }

    /**
     * 文件服务器地址的预览地址与文件类型（取地址的扩展名）
     */
    public static Map<String, String> getAttachmentPreviewUrlAndType(String url, String waterRecordEntity) {
        // Passes a null type, so the type always comes from the file's extension.
        return getAttachmentPreviewUrlAndType(url, null, null, waterRecordEntity);
    }
}
