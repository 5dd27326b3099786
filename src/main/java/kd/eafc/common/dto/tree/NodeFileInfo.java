/*
 * Describes one file in an export tree and streams it from the file service into a local file,
 * optionally through a watermark helper.
 */
package kd.eafc.common.dto.tree;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;

import kd.bos.fileservice.FileService;
import kd.eafc.common.watermask.PrintWaterMarkHelper;

/**
 * 导出树上的一个文件：文件服务器地址与导出后的文件名
 */
public class NodeFileInfo {

    private final FileService fileService;
    /**
     * 水印，为 null 时原样写出
     */
    private final PrintWaterMarkHelper markHelper;
    private final String fileUrl;
    private final String fileName;

    public NodeFileInfo(FileService fileService, PrintWaterMarkHelper markHelper, String fileUrl, String fileName) {
        this.fileService = fileService;
        this.markHelper = markHelper;
        this.fileUrl = fileUrl;
        this.fileName = fileName;
    }

    public String getFileName() {
        return fileName;
    }

    /**
     * 从文件服务器取文件写入 target，有水印时先加水印
     *
     * @param append true 时追加到 target 末尾，false 时覆盖
     */
    public void downloadFile(File target, boolean append) throws IOException {
        // The output is opened before reading starts. With append, the file is created if absent
        // and bytes go after its existing content; otherwise the file is created or truncated.
        OutputStream out = append
                ? Files.newOutputStream(target.toPath(), StandardOpenOption.CREATE, StandardOpenOption.APPEND)
                : Files.newOutputStream(target.toPath());
        // Both streams are closed when the block ends, including on failure.
        try (InputStream in = fileService.getInputStream(fileUrl); OutputStream o = out) {
            if (markHelper == null) {
                in.transferTo(o);
            } else {
                markHelper.mark(in, fileName, o);
            }
        } catch (UncheckedIOException e) {
            // Unwraps an unchecked I/O error thrown by the copy, so callers only have to handle
            // IOException.
            throw e.getCause();
        }
    }
}
