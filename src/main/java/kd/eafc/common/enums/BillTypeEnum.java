/*
 * Source types used when opening a child page; the category-tree dynamic form is the only one.
 */
package kd.eafc.common.enums;

/**
 * 打开子页面的来源类型
 */
public enum BillTypeEnum {
    /**
     * 分类树动态表单
     */
    VoucherTidyDyForm("voucher_tidy_dy_form");

    private final String name;

    BillTypeEnum(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
