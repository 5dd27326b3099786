/*
 * Maps operation outcomes to a four-character code and a localized message. The codes are 0000 for
 * success, 1119 for a general runtime failure, 0010 for gateway synchronisation, 03xx for specific
 * Java exception kinds, and 1001 and 1002 for missing or unmatched request data. Messages are
 * loaded through ResManager under the eafc-fr resource group when the enum initialises. There is
 * no lookup by code, so callers select a constant directly.
 */
package kd.eafc.fr.constant;

import kd.bos.dataentity.resource.ResManager;

public enum ErrorType {
    SUCCESS("0000", ResManager.loadKDString("操作成功", "ErrorType_0", "eafc-fr", new Object[0])),
    FAIL("1119", ResManager.loadKDString("运行时异常", "ErrorType_1", "eafc-fr", new Object[0])),
    GATEWAY_FAIL("0010", ResManager.loadKDString("[服务网关]数据同步异常", "ErrorType_2", "eafc-fr", new Object[0])),
    DEAL_SERVER_0301("0301", ResManager.loadKDString("类型强制转换异常", "ErrorType_3", "eafc-fr", new Object[0])),
    DEAL_SERVER_0302("0302", ResManager.loadKDString("数组下标越界异常", "ErrorType_4", "eafc-fr", new Object[0])),
    DEAL_SERVER_0303("0303", ResManager.loadKDString("文件已结束异常", "ErrorType_5", "eafc-fr", new Object[0])),
    DEAL_SERVER_0304("0304", ResManager.loadKDString("文件未找到异常", "ErrorType_6", "eafc-fr", new Object[0])),
    DEAL_SERVER_0305("0305", ResManager.loadKDString("字符串转换为数字异常", "ErrorType_7", "eafc-fr", new Object[0])),
    DEAL_SERVER_0306("0306", ResManager.loadKDString("操作数据库异常", "ErrorType_8", "eafc-fr", new Object[0])),
    DEAL_SERVER_0307("0307", ResManager.loadKDString("输入输出异常", "ErrorType_9", "eafc-fr", new Object[0])),
    DEAL_SERVER_0308("0308", ResManager.loadKDString("方法未找到异常", "ErrorType_10", "eafc-fr", new Object[0])),
    DEAL_SERVER_0309("0309", ResManager.loadKDString("违法的访问异常", "ErrorType_11", "eafc-fr", new Object[0])),
    DEAL_SERVER_0310("0310", ResManager.loadKDString("枚举常量不存在异常", "ErrorType_12", "eafc-fr", new Object[0])),
    DEAL_SERVER_0311("0311", ResManager.loadKDString("不支持克隆异常", "ErrorType_13", "eafc-fr", new Object[0])),
    DEAL_SERVER_0312("0312", ResManager.loadKDString("找不到类异常", "ErrorType_14", "eafc-fr", new Object[0])),
    DEAL_SERVER_0313("0313", ResManager.loadKDString("强制类型转换异常", "ErrorType_15", "eafc-fr", new Object[0])),
    DEAL_SERVER_0314("0314", ResManager.loadKDString("数组存储异常", "ErrorType_16", "eafc-fr", new Object[0])),
    DEAL_SERVER_0315("0315", ResManager.loadKDString("违法的线程状态异常", "ErrorType_17", "eafc-fr", new Object[0])),
    DEAL_SERVER_0316("0316", ResManager.loadKDString("实例化异常", "ErrorType_18", "eafc-fr", new Object[0])),
    DEAL_SERVER_0317("0317", ResManager.loadKDString("数组大小为负值异常", "ErrorType_19", "eafc-fr", new Object[0])),
    /**
     * DEAL_SERVER_0318 reuses resource key ErrorType_1, so it shows the same message as FAIL while
     * carrying a different code.
     */
    DEAL_SERVER_0318("0318", ResManager.loadKDString("运行时异常", "ErrorType_1", "eafc-fr", new Object[0])),
    DEAL_SERVER_0319("0319", ResManager.loadKDString("字符串索引越界异常", "ErrorType_20", "eafc-fr", new Object[0])),
    DEAL_SERVER_0320("0320", ResManager.loadKDString("类型不存在异常", "ErrorType_21", "eafc-fr", new Object[0])),
    DEAL_SERVER_0321("0321", ResManager.loadKDString("空指针异常类", "ErrorType_22", "eafc-fr", new Object[0])),
    DEAL_SERVER_0322("0322", ResManager.loadKDString("网络异常", "ErrorType_23", "eafc-fr", new Object[0])),
    DEAL_SERVER_1001("1001", ResManager.loadKDString("必填参数为空", "ErrorType_24", "eafc-fr", new Object[0])),
    DEAL_SERVER_1002("1002", ResManager.loadKDString("billIds错误，未找到对应数据", "ErrorType_25", "eafc-fr", new Object[0]));

    /**
     * These fields are not final, but this enum has no setters, so they keep the values the
     * constructor assigns.
     */
    private String code;
    private String name;

    ErrorType(String code, String name) {
        this.code = code;
        this.name = name;
    }

    /**
     * Codes keep their leading zeros as strings, so "0301" must be compared as text; parsing it to
     * an int would give 301.
     */
    public String getCode() {
        return this.code;
    }

    /**
     * Returns the localized message text, not the constant's Java identifier, which name() gives.
     */
    public String getName() {
        return this.name;
    }
}
