/*
 * Archive reference whose record lives in the bank receipt entity eafc_bank_receipt.
 */
package kd.eafc.common.dto.archive;

/**
 * 银行回单档案（eafc_bank_receipt）
 */
public class ArcBankDto extends ArcBaseDto {

    private static final long serialVersionUID = 1L;

    public ArcBankDto(Long id) {
        super(id, "eafc_bank_receipt");
    }
}
