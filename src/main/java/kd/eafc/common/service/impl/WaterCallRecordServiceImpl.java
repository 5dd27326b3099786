/*
 * Produces watermarked copies of attachment files and records each one, so a copy for the same
 * user, file, watermark settings and remark is made only once. Each address is first looked up
 * among the records; on a hit the stored copy address is returned. On a miss the original is read,
 * marked with a helper built from the JSON, remark and user, uploaded under a timestamped path and
 * recorded. The result keeps input order, and a file that cannot be read gets no record, so a
 * later call tries it again.
 */
package kd.eafc.common.service.impl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.watermark.WaterMark;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.eafc.common.util.FileUtils;
import kd.eafc.common.watermask.PrintWaterMarkHelper;
import kd.eafc.common.watermask.WaterMarkExtInfo;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 打水印调阅记录（eafc_water_call_record）：同一用户、水印、备注、文件的水印副本只生成一次
 */
public class WaterCallRecordServiceImpl {

    private static final String ENTITY = "eafc_water_call_record";

    /**
     * 文件的水印副本地址，按原地址；没有记录时生成副本并记录，文件读不到时不在结果中
     */
    public Map<String, String> getFileByDbCache(Long userId, String remark, String waterMarkJson, List<String> urls) {
        Map<String, String> copies = new LinkedHashMap<>();
        FileService fileService = FileServiceFactory.getAttachmentFileService();
        for (String url : urls) {
            QFilter filter = new QFilter("eafc_user", "=", userId).and("eafc_fileurl", "=", url)
                    .and("eafc_watermark", "=", waterMarkJson).and("eafc_remark", "=", StringUtils.defaultString(remark));
            DynamicObject record = BusinessDataServiceHelper.loadSingle(ENTITY, "eafc_water_fileurl", filter.toArray());
            if (record != null) {
                copies.put(url, record.getString("eafc_water_fileurl"));
                continue;
            }
            WaterMarkExtInfo extInfo = new WaterMarkExtInfo();
            extInfo.init(JSON.parseObject(waterMarkJson, WaterMark.class));
            extInfo.setRemark(remark);
            PrintWaterMarkHelper markHelper = new PrintWaterMarkHelper(extInfo, BusinessDataServiceHelper.loadSingle(userId, "bos_user"));
            // The name comes from the real path, not the stored address; for example, a real path
            // ending in "/x/report.pdf" gives "report.pdf".
            String fileName = FilenameUtils.getName(FileUtils.getRealPath(url));
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (InputStream in = fileService.getInputStream(url)) {
                markHelper.mark(in, fileName, out);
            } catch (IOException | UncheckedIOException e) {
                // A read or marking failure skips this address: any partial output is discarded
                // and no record is saved.
                continue;
            }
            String copyUrl = fileService.upload(new FileItem(fileName,
                    ENTITY + "/" + userId + "/" + System.currentTimeMillis() + "/" + fileName, new ByteArrayInputStream(out.toByteArray())));
            record = BusinessDataServiceHelper.newDynamicObject(ENTITY);
            record.set("eafc_user", userId);
            record.set("eafc_remark", StringUtils.defaultString(remark));
            record.set("eafc_watermark", waterMarkJson);
            record.set("eafc_fileurl", url);
            record.set("eafc_water_fileurl", copyUrl);
            // The record is saved only after the upload has returned the copy's address.
            SaveServiceHelper.save(new DynamicObject[]{record});
            copies.put(url, copyUrl);
        }
        return copies;
    }
}
