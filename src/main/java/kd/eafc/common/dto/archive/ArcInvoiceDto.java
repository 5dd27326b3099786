/*
 * Archive reference whose record lives in the invoice entity eafc_invoice.
 */
package kd.eafc.common.dto.archive;

/**
 * 发票档案（eafc_invoice）
 */
public class ArcInvoiceDto extends ArcBaseDto {

    private static final long serialVersionUID = 1L;

    public ArcInvoiceDto(Long id) {
        super(id, "eafc_invoice");
    }
}
