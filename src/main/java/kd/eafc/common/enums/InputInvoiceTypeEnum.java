/*
 * Maps input invoice kinds to the numeric type codes found in recognition results.
 * InvoiceCollectField keys its field table by these codes.
 */
package kd.eafc.common.enums;

/**
 * 进项发票类型：识别结果 invoice_type 中的类型编码
 */
public enum InputInvoiceTypeEnum {
    /** 其他发票 */
    OTHER_INVOICE(99L),
    /** 电子发票（普通发票） */
    ELECTRIC_ORDINARY(26L),
    /** 电子发票（增值税专用发票） */
    ELECTRIC_SPECIAL(27L),
    /** 电子发票（航空运输电子客票行程单） */
    AIR_ELE_INVOICE(28L),
    /** 电子发票（铁路电子客票） */
    RAILWAY_ELE_INVOICE(29L);

    private final Long code;

    InputInvoiceTypeEnum(Long code) {
        this.code = code;
    }

    public Long getCode() {
        return code;
    }
}
