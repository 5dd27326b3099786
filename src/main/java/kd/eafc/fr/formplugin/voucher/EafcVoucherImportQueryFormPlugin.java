/*
 * Lets a user download a blank Excel query template and upload a filled one, then turns the upload
 * into voucher IDs handed back to the page that opened this form. registerListener attaches the
 * plugin to the upload button, so upload runs when a file arrives. The download operation reaches
 * downloadTemplate through afterDoOperation. Each upload reads the first sheet with its own
 * listener. The file is rejected on row errors, zero rows or more than 5000 rows; otherwise the
 * listener's ID set goes to the parent and the view closes.
 */
package kd.eafc.fr.formplugin.voucher;

import com.alibaba.excel.EasyExcel;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.EventObject;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.control.Button;
import kd.bos.form.control.events.BeforeUploadEvent;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.eafc.fr.business.easyexcel.EafcVoucherExcelListener;
import kd.eafc.fr.dto.EafcVoucherExcelDto;

import org.apache.commons.io.IOUtils;

/**
 * 会计凭证导入查询 插件
 */
public class EafcVoucherImportQueryFormPlugin extends AbstractFormPlugin implements UploadListener {

    /**
     * Shared attachment file service: it reads uploaded files by URL and stores the template bytes
     * so they get a downloadable path.
     */
    private static final FileService FILE_SERVICE = FileServiceFactory.getAttachmentFileService();
    /**
     * Name given to the stored template file item; the resource path itself comes from
     * getTemplatePath.
     */
    private static final String TEMPLATE_FILENAME_VOUCHER_EXCELQUERY = "voucherExcelQuery";
    public static final String DONOTHING_DOWNLOAD = "donothing_download";

    @Override
    public void registerListener(EventObject e) {
        Button uploadButton = this.getControl("upload");
        uploadButton.addUploadListener(this);
        super.registerListener(e);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        // Only the template download operation key triggers extra work; every other operation
        // falls through.
        String key = afterDoOperationEventArgs.getOperateKey();
        switch (key) {
            case DONOTHING_DOWNLOAD:
                downloadTemplate();
                break;
            default:
                break;
        }
    }

    @Override
    public void afterUpload(UploadEvent evt) {
        UploadListener.super.afterUpload(evt);
    }

    @Override
    public void beforeUpload(BeforeUploadEvent evt) {
        UploadListener.super.beforeUpload(evt);
    }

    @Override
    public void upload(UploadEvent evt) {
        Object[] urls = evt.getUrls();
        // Only the first uploaded URL is read; any further files in the same upload event are not
        // processed.
        String fileUrl = (String) urls[0];
        // 每次读取使用新的监听器，错误、行数与凭证ID不跨上传共享
        EafcVoucherExcelListener eafcVoucherExcelListener = new EafcVoucherExcelListener();
        try {
            try (InputStream inputStream = FILE_SERVICE.getInputStream(fileUrl)) {
                // The first four rows are treated as header, so parsing starts at row 5 of the
                // first sheet; the listener collects errors, the row count and voucher IDs while
                // reading.
                EasyExcel.read(inputStream, EafcVoucherExcelDto.class, eafcVoucherExcelListener).sheet().headRowNumber(4).doRead();
                Map<Integer, String> errorMessages = eafcVoucherExcelListener.getErrorMessages();
                // Each error message becomes one line of the notification text; the map keys
                // themselves are not printed.
                if (errorMessages != null && !errorMessages.isEmpty()) {
                    StringBuilder stringBuilder = new StringBuilder();
                    String newLine = System.lineSeparator();
                    for (Map.Entry<Integer, String> entry : errorMessages.entrySet()) {
                        stringBuilder.append(entry.getValue());
                        stringBuilder.append(newLine);
                    }
                    // 清除错误数据
                    eafcVoucherExcelListener.clearErrorMessages();
                    throw new IllegalArgumentException(stringBuilder.toString());
                }
                int count = eafcVoucherExcelListener.getCount();
                // Zero parsed rows is reported as a template mismatch; after that, 5000 rows pass
                // while 5001 rows are rejected.
                if (count == 0) {
                    throw new IllegalArgumentException(ResManager.loadKDString("模板不匹配！请上传正确的模板数据", "EafcVoucherImportQueryFormPlugin_1", "eafc-fr", new Object[0]));
                }
                if (count > 5000) {
                    throw new IllegalArgumentException(ResManager.loadKDString("单次导入限制不超过5000行", "EafcVoucherImportQueryFormPlugin_2", "eafc-collect", new Object[0]));
                }
                Set<Long> voucherQueryIdsRs = eafcVoucherExcelListener.getVoucherQueryIdsRs();
                // On success the parent receives the ID set and the dialog closes before the
                // default upload handling runs.
                getView().returnDataToParent(voucherQueryIdsRs);
                getView().close();
            }
        } catch (Exception e) {
            // 导入失败
            getView().showErrorNotification(e.getMessage());
            // Returning skips the default upload handling, so a failed read leaves the dialog open
            // with the error shown.
            return;
        }

        UploadListener.super.upload(evt);
    }

    /**
     * 下载模板
     */
    private void downloadTemplate() {
        String templatePath = getTemplatePath();
        byte[] bytes;
        // The template is loaded from the classpath and fully buffered before storing, so a
        // missing resource fails before anything is uploaded.
        try (InputStream inputStream = EafcVoucherImportQueryFormPlugin.class.getClassLoader().getResourceAsStream(templatePath)) {
            if (inputStream == null) {
                throw new RuntimeException("导入excel查询模板文件不存在");
            }
            bytes = IOUtils.toByteArray(inputStream);
        } catch (IOException e) {
            throw new RuntimeException("导入excel查询模板文件不存在", e);
        }
        try (InputStream templateStream = new ByteArrayInputStream(bytes)) {
            FileItem fileItem = new FileItem(TEMPLATE_FILENAME_VOUCHER_EXCELQUERY, templatePath, templateStream);
            // The file service returns a storage path, which the view opens through the attachment
            // download endpoint.
            String fileUrl = FILE_SERVICE.upload(fileItem);
            getView().download("attachment/download.do?path=" + fileUrl);
        } catch (IOException e) {
            throw new RuntimeException("导入excel查询模板，下载失败", e);
        }
    }

    private String getTemplatePath() {
        return "templates/voucherExcelQuery.xlsx";
    }
}
