/*
 * Bill archive reference that also holds its linked invoices, bank receipts and upstream bills.
 * Each set keeps insertion order and drops repeats by class and id.
 */
package kd.eafc.common.dto.archive;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * 单据档案（eafc_bill）及其发票、回单、上游单据
 */
public class ArcBillDto extends ArcBaseDto {

    private static final long serialVersionUID = 1L;

    /**
     * BusRelationHelper.loadRelation fills these sets with shared instances, so an invoice linked
     * to two bills is the same object in both.
     */
    private final Set<ArcInvoiceDto> billInvoices = new LinkedHashSet<>();
    private final Set<ArcBankDto> billBanks = new LinkedHashSet<>();
    private final LinkedHashSet<ArcUpperBillDto> upperBills = new LinkedHashSet<>();

    public ArcBillDto(Long id) {
        super(id, "eafc_bill");
    }

    /**
     * 单据-发票（eafc_bill_invoice）
     */
    public Set<ArcInvoiceDto> getBillInvoices() {
        return billInvoices;
    }

    /**
     * 单据-回单（eafc_bill_bank_receipt）
     */
    public Set<ArcBankDto> getBillBanks() {
        return billBanks;
    }

    /**
     * 上游单据（eafc_bill_relation），只在要求带出上游单据时加载
     */
    public LinkedHashSet<ArcUpperBillDto> getUpperBills() {
        return upperBills;
    }
}
