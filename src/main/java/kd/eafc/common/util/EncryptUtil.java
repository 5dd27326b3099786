/*
 * Computes MD5 digests as lower-case hex text; FilePrintServiceImpl uses md5 to detect repeated
 * PDF content.
 */
package kd.eafc.common.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * 摘要工具
 */
public class EncryptUtil {

    /**
     * 文本（UTF-8）的 MD5 摘要，32 位小写十六进制
     */
    public static String accessMd5(String text) {
        // String.valueOf turns null into "null", so a null argument is hashed as that text.
        return md5(String.valueOf(text).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * 字节内容的 MD5 摘要，32 位小写十六进制
     */
    public static String md5(byte[] content) {
        try {
            StringBuilder hex = new StringBuilder(32);
            for (byte b : MessageDigest.getInstance("MD5").digest(content)) {
                // %02x keeps leading zeros, so each of the 16 digest bytes gives two characters,
                // 32 in total.
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide MD5, so this is not expected to run.
            throw new IllegalStateException(e);
        }
    }
}
