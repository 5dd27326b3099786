/*
 * Helpers for local temporary download folders, a recursive delete limited to a base folder, and
 * attachment server addresses. Server addresses are resolved to real paths to read file types. An
 * OFD address is swapped for a PDF sibling when one can be opened, and XML content is copied to a
 * TXT address.
 */
package kd.eafc.common.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;

import kd.bos.context.RequestContext;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;

import org.apache.commons.lang3.StringUtils;

/**
 * 本地临时文件与文件服务器地址工具
 */
public class FileUtils {

    /**
     * Read once, when the class loads.
     */
    private static final String USER_HOME = System.getProperty("user.home");

    /**
     * 本地临时下载目录：user.home/EAFC_DOWNLOAD/租户/EAFC/模块
     */
    public static String getDownLoadDir(String module) {
        // For example, module "X" gives "<home>/EAFC_DOWNLOAD/<tenant>/EAFC/X", with the
        // platform's separator.
        return USER_HOME + File.separator + "EAFC_DOWNLOAD" + File.separator
                + RequestContext.get().getTenantCode() + File.separator + "EAFC" + File.separator + module;
    }

    /**
     * 路径对应的文件对象，不创建文件
     */
    public static File createNewFile(String path) {
        // Only resolves the absolute path; nothing is created on disk.
        return new File(path).getAbsoluteFile();
    }

    /**
     * 删除 dir 及其下所有内容，dir 必须在 baseDir 之内
     */
    public static void removeChildrenSafe(String baseDir, File dir) throws IOException {
        // Canonical paths resolve ".." and links before comparing, so a path such as
        // "base/../other" is rejected.
        Path base = new File(baseDir).getCanonicalFile().toPath();
        Path target = dir.getCanonicalFile().toPath();
        // The base folder itself is also refused, so only something strictly inside it can be
        // deleted.
        if (!target.startsWith(base) || target.equals(base)) {
            throw new IOException("not inside " + baseDir + ": " + dir);
        }
        try (Stream<Path> walk = Files.walk(target)) {
            // Reverse order visits the deepest paths first, so files and subfolders are removed
            // before their parent; a plain file yields just itself.
            for (Path p : (Iterable<Path>) walk.sorted(Comparator.reverseOrder())::iterator) {
                Files.delete(p);
            }
        }
    }

    /**
     * 文件服务器地址解密后的真实路径
     */
    public static String getRealPath(String fileUrl) {
        return FileServiceFactory.getAttachmentFileService().getFileServiceExt().getRealPath(fileUrl);
    }

    /**
     * OFD 文件取同名的 PDF 版本地址（文件服务器上有时），其他地址不变
     */
    public static String getOfdToPdfUrl(String url) {
        // The type comes from the real path, so non-OFD addresses return unchanged without
        // touching the server.
        if (!"ofd".equalsIgnoreCase(getFileTypeByUrl(url))) {
            return url;
        }
        String pdfUrl = StringUtils.substringBeforeLast(url, ".") + ".pdf";
        // Opening the stream only tests that the file exists; for example, "a/b.ofd" becomes
        // "a/b.pdf" if that can be opened, and otherwise the original is kept.
        try (InputStream in = FileServiceFactory.getAttachmentFileService().getInputStream(pdfUrl)) {
            return pdfUrl;
        } catch (IOException | UncheckedIOException e) {
            return url;
        }
    }

    /**
     * XML 文件另存为同名 TXT 以便按文本预览，返回 TXT 地址；其他地址不变
     */
    public static String getXmlToTxtUrl(String url) {
        if (!"xml".equalsIgnoreCase(getFileTypeByUrl(url))) {
            return url;
        }
        String txtUrl = StringUtils.substringBeforeLast(url, ".") + ".txt";
        FileService fileService = FileServiceFactory.getAttachmentFileService();
        try (InputStream in = fileService.getInputStream(url)) {
            // The XML bytes are uploaded unchanged under the .txt address, named after its last
            // path segment; read failures are rethrown unchecked.
            return fileService.upload(new FileItem(StringUtils.substringAfterLast(txtUrl, "/"), txtUrl, in));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * 地址的文件类型（小写扩展名，不带点）
     */
    public static String getFileTypeByUrl(String url) {
        // The extension is read from the real path returned by the file service rather than from
        // the stored address.
        return StringUtil.getFileExt(getRealPath(url)).toLowerCase();
    }
}
