/*
 * Defines the fixed set of file-view tree categories. Each category carries a string type code, a
 * display name loaded through ResManager under the eafc-fr resource group, an integer sort value
 * and a table name. Callers resolve a category by type code, table name or display name through
 * the static lookups, each of which scans values() in declaration order and returns the first
 * match. Type codes are all distinct, but several categories share a table name, so the result of
 * a table-name lookup depends on declaration order. Unmatched lookups return null, except the
 * table-name lookup, which falls back to CUSBUS.
 */
package kd.eafc.fr.common.constant;

import kd.bos.dataentity.resource.ResManager;

/**
 * Declaration order matters here: getByTableName returns the first constant with a matching table
 * name, so reordering constants can change what it returns.
 */
public enum FileViewTreeEnum {

    /**
     * 凭证
     */
    VOUCHER_COVER("1", ResManager.loadKDString("凭证", "FileViewTreeEnum_0", "eafc-fr", new Object[0]), 1, "eafc_voucher"),
    /**
     * 单据
     */
    BILL_COVER("2", ResManager.loadKDString("单据", "FileViewTreeEnum_1", "eafc-fr", new Object[0]), 2, "eafc_bill"),
    /**
     * 根节点：发票
     */
    ROOT_INVOICE("9", ResManager.loadKDString("发票", "FileViewTreeEnum_2", "eafc-fr", new Object[0]), 9, "eafc_invoice"),
    /**
     * 根节点：回单
     */
    ROOT_BANK("10", ResManager.loadKDString("回单", "FileViewTreeEnum_3", "eafc-fr", new Object[0]), 10, "eafc_bank_receipt"),

    /**
     * 单据：发票
     */
    BILL_INVOICE("3", ResManager.loadKDString("单据-发票", "FileViewTreeEnum_4", "eafc-fr", new Object[0]), 3, "eafc_invoice"),
    /**
     * 单据：影像
     */
    BILL_Image("4", ResManager.loadKDString("单据-影像", "FileViewTreeEnum_5", "eafc-fr", new Object[0]), 4, ""),
    /**
     * 单据：附件
     */
    BILL_OTHER("5", ResManager.loadKDString("单据-附件", "FileViewTreeEnum_6", "eafc-fr", new Object[0]), 5, "eafc_file"),
    /**
     * 凭证：发票
     */
    VOUCHER_INVOICE("6", ResManager.loadKDString("凭证-发票", "FileViewTreeEnum_7", "eafc-fr", new Object[0]), 6, "eafc_invoice"),
    /**
     * 凭证：回单
     */
    VOUCHER_BANK("7", ResManager.loadKDString("凭证-回单", "FileViewTreeEnum_8", "eafc-fr", new Object[0]), 7, "eafc_bank_receipt"),
    /**
     * 凭证：附件
     */
    VOUCHER_OTHER("8", ResManager.loadKDString("凭证-附件", "FileViewTreeEnum_9", "eafc-fr", new Object[0]), 8, "eafc_file"),
    /**
     * 凭证：影像
     */
    VOUCHER_IMAGE("22", ResManager.loadKDString("凭证-影像", "FileViewTreeEnum_10", "eafc-fr", new Object[0]), 22, ""),

    /**
     * 凭证：自定义分类
     */
    VOUCHER_CUSBUS("998", ResManager.loadKDString("凭证-自定义分类", "FileViewTreeEnum_11", "eafc-fr", new Object[0]), 998, "fpy_custom_catebus"),

    /**
     * 总账
     */
    LEDGE("11", ResManager.loadKDString("总账", "FileViewTreeEnum_12", "eafc-fr", new Object[0]), 11, "eafc_ledger"),

    /**
     * 自定义分类
     */
    CUSBUS("999", ResManager.loadKDString("自定义分类", "FileViewTreeEnum_13", "eafc-fr", new Object[0]), 999, "fpy_custom_catebus"),


    /**
     * 明细账
     */
    SUBLEDGER("12", ResManager.loadKDString("明细账", "FileViewTreeEnum_14", "eafc-fr", new Object[0]), 12, "eafc_subledger"),

    /**
     * 固定资产卡片
     */
    ASSETSCARD("13", ResManager.loadKDString("固定资产卡片", "FileViewTreeEnum_15", "eafc-fr", new Object[0]), 12, "eafc_assetscard"),

    /**
     * 固定资产卡片-附件
     */
    ASSETSCARD_OTHER("23", ResManager.loadKDString("固定资产卡片-附件", "FileViewTreeEnum_16", "eafc-fr", new Object[0]), 23, "eafc_file"),

    /**
     * 固定资产卡片-影像
     */
    ASSETSCARD_IMAGE("24", ResManager.loadKDString("固定资产卡片-影像", "FileViewTreeEnum_17", "eafc-fr", new Object[0]), 24, ""),

    /**
     * 银行存款日记账
     */
    JOURNAL_DEPOSIT("14", ResManager.loadKDString("银行存款日记账", "FileViewTreeEnum_18", "eafc-fr", new Object[0]), 13, "eafc_journal_deposit"),

    /**
     * 现金日记账
     */
    JOURNAL_CASH("15", ResManager.loadKDString("现金日记账", "FileViewTreeEnum_19", "eafc-fr", new Object[0]), 14, "eafc_journal_cash"),

    /**
     * 月报
     */
    REPORT_MONTH("16", ResManager.loadKDString("月报", "FileViewTreeEnum_20", "eafc-fr", new Object[0]), 15, "eafc_report_month"),

    /**
     * 季报
     */
    REPORT_QUARTER("17", ResManager.loadKDString("季报", "FileViewTreeEnum_21", "eafc-fr", new Object[0]), 16, "eafc_report_quarter"),

    /**
     * 年报
     */
    REPORT_YEAR("18", ResManager.loadKDString("年报", "FileViewTreeEnum_22", "eafc-fr", new Object[0]), 17, "eafc_report_year"),

    /**
     * 半年报
     */
    REPORT_HALF_YEAR("19", ResManager.loadKDString("半年报", "FileViewTreeEnum_23", "eafc-fr", new Object[0]), 18, "eafc_report_half_year"),

    /**
     * 税务资料
     */
    TAX_DECLARATION("20", ResManager.loadKDString("税务资料", "FileViewTreeEnum_24", "eafc-fr", new Object[0]), 19, "eafc_tax_declaration"),

    /**
     * 银行存款余额调节表
     */
    BANK_RECONCILIATIO("21", ResManager.loadKDString("银行存款余额调节表", "FileViewTreeEnum_25", "eafc-fr", new Object[0]), 20, "eafc_bank_reconciliatio"),

    /**
     * 银行对账单
     */
    BANK_STATEMENT("26", ResManager.loadKDString("银行对账单", "FileViewTreeEnum_26", "eafc-fr", new Object[0]), 21, "eafc_bank_statement"),

    /**
     * 单据-回单
     */
    BILL_BANK("25", ResManager.loadKDString("单据-回单", "FileViewTreeEnum_27", "eafc-fr", new Object[0]), 25, "eafc_bank_receipt"),

    /**
     * 固定资产清单
     */
    ASSETSCARD_LIST("27", ResManager.loadKDString("固定资产清单", "FileViewTreeEnum_28", "eafc-fr", new Object[0]), 27, "fpy_assetscard_list"),

    /**
     * 会计档案鉴定意见书
     */
    APPRAISE_OPINION("28", ResManager.loadKDString("会计档案鉴定意见书", "FileViewTreeEnum_29", "eafc-fr", new Object[0]), 28, "fpy_appraise_opinion"),
    
    /**
     * 会计档案保管清册
     */
    ARCHIVED_LIST("29", ResManager.loadKDString("会计档案保管清册", "FileViewTreeEnum_30", "eafc-fr", new Object[0]), 29, "fpy_archived_list"),
    
    /**
     * 会计档案移交清册
     */
    DELIVER_LIST("30", ResManager.loadKDString("会计档案移交清册", "FileViewTreeEnum_31", "eafc-fr", new Object[0]), 30, "fpy_deliver_list"),
    
    /**
     * 会计档案销毁清册
     */
    DESTROY_LIST("31", ResManager.loadKDString("会计档案销毁清册", "FileViewTreeEnum_32", "eafc-fr", new Object[0]), 31, "fpy_destroy_list"),

    /**
     * OTHER closes the constant list with the semicolon. Its sort equals its numeric type, but
     * that does not hold for every constant: JOURNAL_DEPOSIT has type "14" and sort 13, so neither
     * value can be derived from the other.
     */
    OTHER("99", ResManager.loadKDString("附件", "FileViewTreeEnum_33", "eafc-fr", new Object[0]), 99, "");

    /**
     * 类型
     */
    private String type;

    /**
     * 名称
     */
    private String name;

    /**
     * 排序
     */
    private Integer sort;

    /**
     * 表名
     */
    private String tableName;

    /**
     * This code is what getEnumByType and getByType compare against, using an exact String.equals
     * match.
     */
    public String getType() {
        return this.type;
    }

    /**
     * Like the other setters, this reassigns the field on the single shared constant, so every
     * later lookup and caller in the JVM sees the new value.
     */
    public void setType(String type) {
        this.type = type;
    }

    /**
     * Returns the text that ResManager.loadKDString produced when the constant was initialised,
     * and getByName matches against this value.
     */
    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Integer getSort() {
        return this.sort;
    }

    public void setSort(Integer sort) {
        this.sort = sort;
    }

    /**
     * Several constants share a value here: for example, eafc_file belongs to BILL_OTHER,
     * VOUCHER_OTHER and ASSETSCARD_OTHER.
     */
    public String getTableName() {
        return this.tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    /**
     * Runs once per constant during class initialisation, which is when each
     * ResManager.loadKDString call in the constant list is evaluated.
     */
    FileViewTreeEnum(String type, String name, Integer sort, String tableName) {
        this.type = type;
        this.name = name;
        this.sort = sort;
        this.tableName = tableName;
    }


    /**
     * 根据类型获取枚举
     *
     * @param type String
     * @return FileViewTreeEnum
     */
    public static FileViewTreeEnum getEnumByType(String type) {
        // Walks values() in declaration order. Because every type code is distinct, at most one
        // constant can match.
        FileViewTreeEnum[] types = values();
        int count = types.length;

        for (int i = 0; i < count; ++i) {
            FileViewTreeEnum value = types[i];
            // equals is called on the constant's own type, so a null argument fails every
            // comparison without throwing.
            if (value.getType().equals(type)) {
                return value;
            }
        }

        // Reached for null or for any code not listed, such as "32", so callers must handle a null
        // result.
        return null;
    }

    /**
     * Returns the first constant in declaration order whose table name equals the argument. For
     * example, "eafc_invoice" yields ROOT_INVOICE rather than BILL_INVOICE or VOUCHER_INVOICE, and
     * "fpy_custom_catebus" yields VOUCHER_CUSBUS, which is declared before CUSBUS.
     */
    public static FileViewTreeEnum getByTableName(String tableName){
        for (FileViewTreeEnum e : FileViewTreeEnum.values()) {
            if (e.getTableName().equals(tableName)) {
                return e;
            }
        }
        // Any unmatched argument, including null, falls back to CUSBUS, so this method never
        // returns null.
        return CUSBUS;
    }

    /**
     * Uses an exact, case-sensitive match against the loaded name, and returns null when nothing
     * matches, including for a null argument.
     */
    public static FileViewTreeEnum getByName(String name){
        for (FileViewTreeEnum e : FileViewTreeEnum.values()) {
            if (e.getName().equals(name)) {
                return e;
            }
        }
        return null;
    }

    /**
     * Gives the same result as getEnumByType for every input; only the loop form differs.
     */
    public static FileViewTreeEnum getByType(String type){
        for (FileViewTreeEnum e : FileViewTreeEnum.values()) {
            if (e.getType().equals(type)) {
                return e;
            }
        }
        return null;
    }
}
