/*
 * Turns invoice files and archive file entries into printable PDFs. resolve maps each FileDto to a
 * PrintFile (location, display name, archive sign). toPdf reads the content and returns PDFs
 * unchanged, puts each image on its own page, and drops other types. mark applies either the
 * custom watermark or the organization's system watermark. upload stores the result in a random
 * folder under the tenant's PRINT directory, and tempUrl builds the tempfile link. printFileToPdf
 * merges everything into one file and skips content already in the caller's hash set;
 * printFileToPdfNotMerge uploads each file on its own.
 */
package kd.eafc.common.service.impl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.watermark.WaterMark;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.eafc.common.util.EafcUtil;
import kd.eafc.common.util.EncryptUtil;
import kd.eafc.common.util.StringUtil;
import kd.eafc.common.watermask.PrintWaterMarkHelper;
import kd.eafc.common.watermask.WaterMarkExtInfo;

import org.apache.commons.lang3.StringUtils;
import org.apache.pdfbox.Loader;
import org.apache.pdfbox.multipdf.PDFMergerUtility;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;

/**
 * 文件打印：发票或档案文件分录的文件转为 PDF（图片按原尺寸成页，PDF 原样，其他类型不能打印），
 * 加水印后放到文件服务器的临时目录，返回打印或下载地址
 */
public class FilePrintServiceImpl {

    /**
     * Matched against the lower-cased extension; any type not listed, such as tif, is not
     * printable.
     */
    private static final List<String> IMAGE_TYPES = Arrays.asList("jpg", "jpeg", "png", "bmp", "gif");
    /**
     * 发票文件地址的取用顺序
     */
    private static final List<String> INVOICE_URLS = Arrays.asList("eafc_tax_pdf_url", "download_url", "snapshot_url");

    private final long orgId;
    private final long userId;
    /**
     * A non-empty value takes precedence over the organization's system watermark in mark.
     */
    private final String waterMarkJson;
    private final String waterMarkRemark;
    /**
     * The bos_user record loaded with this id goes to the watermark helper together with the
     * custom settings.
     */
    private final Long waterMarkUserId;

    public FilePrintServiceImpl(long orgId, long userId) {
        // Without custom settings, only the organization's system watermark switch decides whether
        // output is marked.
        this(orgId, userId, null, null, null);
    }

    /**
     * 自定义水印：水印设置 JSON、备注及水印用户；水印 JSON 为空时按组织的系统水印
     */
    public FilePrintServiceImpl(long orgId, long userId, String waterMarkJson, String waterMarkRemark, Long waterMarkUserId) {
        this.orgId = orgId;
        this.userId = userId;
        this.waterMarkJson = waterMarkJson;
        this.waterMarkRemark = waterMarkRemark;
        this.waterMarkUserId = waterMarkUserId;
    }

    /**
     * 合并为一个 PDF，返回其打印地址（没有可打印的文件时为空列表）；内容相同的文件只打印一次
     *
     * @param printedHashes 本次已打印文件内容的摘要
     */
    public List<String> printFileToPdf(List<FileDto> files, Set<String> printedHashes) throws IOException {
        // Holds at most one URL, because all files go into a single merged document.
        List<String> urls = new ArrayList<>();
        try (PDDocument merged = new PDDocument()) {
            PDFMergerUtility merger = new PDFMergerUtility();
            for (PrintFile file : resolve(files)) {
                byte[] pdf = toPdf(file);
                // Set.add returns false for a hash already present, so repeated content is
                // skipped; the caller's set is changed, so reusing it across calls also skips
                // content printed in earlier calls. The hash is taken before watermarking.
                if (pdf == null || !printedHashes.add(EncryptUtil.md5(pdf))) {
                    continue;
                }
                try (PDDocument document = Loader.loadPDF(pdf)) {
                    merger.appendDocument(merged, document);
                }
            }
            // With nothing printable, or only duplicates, there are no pages, nothing is uploaded
            // and the list stays empty.
            if (merged.getNumberOfPages() > 0) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                merged.save(out);
                // The watermark is applied once to the whole merged file, which is stored as
                // print.pdf.
                urls.add(tempUrl("print.do", upload(mark(out.toByteArray()), "print.pdf")));
            }
        }
        return urls;
    }

    /**
     * 每个文件各转为一个 PDF：fileSign 档案标识、name 文件名、ext 扩展名、cacheUrl 下载地址；不能打印的文件不在其中
     */
    public JSONArray printFileToPdfNotMerge(List<FileDto> files) {
        JSONArray result = new JSONArray();
        for (PrintFile file : resolve(files)) {
            // IOException is rethrown unchecked because this method declares no checked
            // exceptions; one failing file aborts the whole result.
            try {
                byte[] pdf = toPdf(file);
                if (pdf == null) {
                    continue;
                }
                JSONObject info = new JSONObject();
                info.put("fileSign", file.sign);
                info.put("name", file.name);
                info.put("ext", "pdf");
                // For example, a file named "INV001" is uploaded as "INV001.pdf" and returned with
                // a download link rather than a print link.
                info.put("cacheUrl", tempUrl("download.do", upload(mark(pdf), file.name + ".pdf")));
                result.add(info);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return result;
    }

    private List<PrintFile> resolve(List<FileDto> files) {
        List<PrintFile> result = new ArrayList<>();
        for (FileDto dto : files) {
            // Only this exact form id is treated as an invoice; any other form id is handled as an
            // archive file-entry key.
            if ("eafc_invoice".equals(dto.getFormId())) {
                DynamicObject invoice = BusinessDataServiceHelper.loadSingle(dto.getPk(), "eafc_invoice");
                // Takes the first non-empty of the tax PDF, download and snapshot fields; for
                // example, an empty tax PDF field and a filled download_url gives download_url. A
                // missing invoice or no address drops the file without error.
                String url = invoice == null ? null : INVOICE_URLS.stream().map(invoice::getString).filter(StringUtils::isNotEmpty).findFirst().orElse(null);
                if (url != null) {
                    result.add(new PrintFile(url, invoice.getString("invoice_no"), invoice.getString("eafc_file_sign")));
                }
                continue;
            }
            // Loads only the owning bill's sign and its file-entry fields, finding the bill
            // through the entry key.
            DynamicObject baseBill = BusinessDataServiceHelper.loadSingle("eafc_base_bill", "eafc_file_sign,eafc_entryfile.eafc_fileurl,eafc_entryfile.eafc_sign",
                    new QFilter[]{new QFilter("eafc_entryfile.id", "=", dto.getPk())});
            if (baseBill == null) {
                continue;
            }
            for (DynamicObject entry : baseBill.getDynamicObjectCollection("eafc_entryfile")) {
                // The bill's collection holds all of its entries, so only the entry with the
                // requested key is kept, and only if it has an address.
                if (dto.getPk().equals(entry.getLong("id")) && StringUtils.isNotEmpty(entry.getString("eafc_fileurl"))) {
                    result.add(new PrintFile(entry.getString("eafc_fileurl"), entry.getString("eafc_sign"), baseBill.getString("eafc_file_sign")));
                }
            }
        }
        return result;
    }

    /**
     * 文件内容转为 PDF，不能打印的类型为 null
     */
    private static byte[] toPdf(PrintFile file) throws IOException {
        // The extension comes from the stored address itself, and the content is downloaded before
        // the type check, even for types that are later dropped.
        String ext = StringUtil.getFileExt(file.url).toLowerCase();
        byte[] content;
        try (InputStream in = FileServiceFactory.getAttachmentFileService().getInputStream(file.url)) {
            content = in.readAllBytes();
        } catch (UncheckedIOException e) {
            // Read failures raised unchecked by the file service are turned back into the
            // IOException this method declares.
            throw e.getCause();
        }
        if ("pdf".equals(ext)) {
            return content;
        }
        if (!IMAGE_TYPES.contains(ext)) {
            return null;
        }
        try (PDDocument document = new PDDocument()) {
            PDImageXObject image = PDImageXObject.createFromByteArray(document, content, file.name);
            // The page is sized to the image's pixel dimensions as points and the image is drawn
            // at the origin at native size, so an 800×600 image fills an 800×600-point page.
            PDPage page = new PDPage(new PDRectangle(image.getWidth(), image.getHeight()));
            document.addPage(page);
            try (PDPageContentStream stream = new PDPageContentStream(document, page)) {
                stream.drawImage(image, 0, 0);
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            document.save(out);
            return out.toByteArray();
        }
    }

    private byte[] mark(byte[] pdf) throws IOException {
        PrintWaterMarkHelper markHelper = null;
        // Custom settings win: the JSON is parsed into a WaterMark, the remark is attached, and
        // the chosen user's record is loaded.
        if (StringUtils.isNotEmpty(waterMarkJson)) {
            WaterMarkExtInfo extInfo = new WaterMarkExtInfo();
            extInfo.init(JSON.parseObject(waterMarkJson, WaterMark.class));
            extInfo.setRemark(waterMarkRemark);
            markHelper = new PrintWaterMarkHelper(extInfo, BusinessDataServiceHelper.loadSingle(waterMarkUserId, "bos_user"));
        } else if (PrintWaterMarkHelper.isOnSysWatermark(orgId)) {
            // The system watermark uses the call-record code and the printing user.
            markHelper = new PrintWaterMarkHelper("eafc_water_call_record", userId);
        }
        if (markHelper == null) {
            // With neither watermark source, the bytes are returned untouched.
            return pdf;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        markHelper.mark(new ByteArrayInputStream(pdf), "print.pdf", out);
        return out.toByteArray();
    }

    private static String upload(byte[] pdf, String name) {
        FileService fileService = FileServiceFactory.getAttachmentFileService();
        // The dash-free UUID gives each upload its own folder, so equal names such as print.pdf do
        // not clash; for example, "/<tenant>/EAFC/PRINT/<32 hex chars>/print.pdf".
        String path = EafcUtil.getInvoiceDir("PRINT") + UUID.randomUUID().toString().replace("-", "") + "/" + name;
        return fileService.upload(new FileItem(name, path, new ByteArrayInputStream(pdf)));
    }

    private static String tempUrl(String action, String path) {
        return RequestContext.get().getClientFullContextPath() + "tempfile/" + action + "?path=" + path;
    }

    private static final class PrintFile {
        private final String url;
        private final String name;
        private final String sign;

        private PrintFile(String url, String name, String sign) {
            this.url = url;
            // A blank name becomes the last path segment of the address without its extension, so
            // ".../a/scan.jpg" gives "scan". The leading "/" lets an address with no slash, such
            // as "scan.jpg", still give "scan".
            this.name = StringUtils.isBlank(name) ? StringUtils.substringBeforeLast(StringUtils.substringAfterLast("/" + url, "/"), ".") : name;
            this.sign = sign;
        }
    }

    /**
     * 要打印的文件：formId 为 eafc_invoice 时 pk 为发票主键，为 eafc_base_bill 时 pk 为文件分录主键
     */
    public static class FileDto {
        private Long pk;
        private String formId;

        public Long getPk() {
            return pk;
        }

        public void setPk(Long pk) {
            this.pk = pk;
        }

        public String getFormId() {
            return formId;
        }

        public void setFormId(String formId) {
            this.formId = formId;
        }
    }
}
