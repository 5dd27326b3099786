/*
 * Zips everything under a directory into one file. Each entry is named by its path relative to the
 * source, written with forward slashes.
 */
package kd.eafc.common.util;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * 压缩工具
 */
public class ZipUtils {

    /**
     * 把 sourceDir 下的文件夹和文件（不含 sourceDir 本身）压缩为 zipFilePath，空文件夹也保留
     */
    public static void zipFiles(String sourceDir, String zipFilePath) throws IOException {
        Path source = Paths.get(sourceDir);
        List<Path> paths;
        try (Stream<Path> walk = Files.walk(source)) {
            // The source itself is dropped so that no root entry appears. Sorting places a
            // directory before its contents, e.g. a before a/b.txt.
            paths = walk.filter(p -> !p.equals(source)).sorted().collect(Collectors.toList());
        }
        // Opening the target with the default options creates it or truncates an existing file.
        try (OutputStream out = Files.newOutputStream(Paths.get(zipFilePath)); ZipOutputStream zip = new ZipOutputStream(out)) {
            for (Path path : paths) {
                // Platform separators are replaced because zip entry names use '/'.
                String name = source.relativize(path).toString().replace(File.separatorChar, '/');
                if (Files.isDirectory(path)) {
                    // A trailing slash marks a directory entry, which keeps empty folders in the
                    // archive.
                    zip.putNextEntry(new ZipEntry(name + "/"));
                } else {
                    zip.putNextEntry(new ZipEntry(name));
                    Files.copy(path, zip);
                }
                zip.closeEntry();
            }
        }
    }
}
