/*
 * Checked exception for file generation failures whose message is shown to users.
 */
package kd.eafc.common.exception;

/**
 * 文件生成异常：消息直接展示给用户
 */
public class EafcFileException extends Exception {

    private static final long serialVersionUID = 1L;

    public EafcFileException(String message) {
        super(message);
    }
}
