/*
 * Reference to a selected archive that is not a bill, with its entity passed in, holding the
 * bills, invoices, bank receipts and custom business archives linked to it.
 */
package kd.eafc.common.dto.archive;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * 所选档案（凭证，或单据以外的其他业务类型）及凭证关联的单据、发票、回单、自定义业务
 */
public class ArcVoucherDto extends ArcBaseDto {

    private static final long serialVersionUID = 1L;

    /**
     * Each set keeps insertion order and drops repeats by class and id. loadRelation fills them
     * with instances shared across the whole collection.
     */
    private final Set<ArcBillDto> voucherBills = new LinkedHashSet<>();
    private final Set<ArcInvoiceDto> voucherInvoices = new LinkedHashSet<>();
    private final Set<ArcBankDto> voucherBanks = new LinkedHashSet<>();
    private final Set<ArcCustomBusDto> customBuss = new LinkedHashSet<>();

    public ArcVoucherDto(Long id, String entityName) {
        super(id, entityName);
    }

    /**
     * 凭证-单据（eafc_voucher_bill）
     */
    public Set<ArcBillDto> getVoucherBills() {
        return voucherBills;
    }

    /**
     * 凭证-发票（eafc_voucher_invoice）
     */
    public Set<ArcInvoiceDto> getVoucherInvoices() {
        return voucherInvoices;
    }

    /**
     * 凭证-回单（eafc_voucher_bank_receipt）
     */
    public Set<ArcBankDto> getVoucherBanks() {
        return voucherBanks;
    }

    /**
     * 凭证关联的自定义业务（fpy_business_relation）
     */
    public Set<ArcCustomBusDto> getCustomBuss() {
        return customBuss;
    }
}
