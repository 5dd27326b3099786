/*
 * Holds the selected archives and, once relations are loaded, the graph of archives linked to
 * them, and flattens that graph into one ordered list. BusRelationHelper builds the vouchers and
 * bills. loadDto fills the relations once and then walks vouchers, bills and their children, after
 * which loadDtoData attaches the records. Only ids and the graph survive getCacheBase64, so
 * records must be reloaded after a cached copy is restored.
 */
package kd.eafc.common.dto.archive;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.eafc.common.helper.BusRelationHelper;

/**
 * 档案集合：所选档案（单据类 DY 在单据列表，其余业务类型在凭证列表）及其关联档案。
 * 分两步加载：loadDto 构建关联关系（只有 id，可序列化缓存），loadDtoData 加载各档案的查询对象。
 */
public class ArcCollectionDataDto implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * 所选档案的业务类型编码
     */
    private final String businessNumber;

    /**
     * 只取所选档案本身，不带出关联档案
     */
    private final boolean onlySelf;

    /**
     * 带出单据的上游单据
     */
    private final boolean upperBill;

    private final List<ArcVoucherDto> voucherDtoList = new ArrayList<>();
    private final List<ArcBillDto> billDtoList = new ArrayList<>();

    /**
     * 关联关系是否已构建（缓存反序列化后不再查询）
     */
    private boolean dtoLoaded;

    public ArcCollectionDataDto(String businessNumber, boolean onlySelf, boolean upperBill) {
        this.businessNumber = businessNumber;
        this.onlySelf = onlySelf;
        this.upperBill = upperBill;
    }

    public String getBusinessNumber() {
        return businessNumber;
    }

    public List<ArcVoucherDto> getVoucherDtoList() {
        return voucherDtoList;
    }

    public List<ArcBillDto> getBillDtoList() {
        return billDtoList;
    }

    /**
     * 构建关联关系，返回集合中的全部档案（所选档案在前，同一档案只出现一次）
     */
    public List<ArcBaseDto> loadDto() {
        // The flag is set after the first call and is serialized with the object, so a restored
        // copy skips the relation queries.
        if (!dtoLoaded) {
            // With onlySelf the lists keep just the selected archives, and the walk below returns
            // only them.
            if (!onlySelf) {
                BusRelationHelper.loadRelation(this, upperBill);
            }
            dtoLoaded = true;
        }
        // Linked set with class-plus-id identity. The order is selected vouchers, selected bills,
        // then each voucher's invoices, banks, custom business and bills with their children, then
        // the children of selected bills. A repeat keeps its first position.
        Set<ArcBaseDto> all = new LinkedHashSet<>();
        all.addAll(voucherDtoList);
        all.addAll(billDtoList);
        for (ArcVoucherDto voucher : voucherDtoList) {
            all.addAll(voucher.getVoucherInvoices());
            all.addAll(voucher.getVoucherBanks());
            all.addAll(voucher.getCustomBuss());
            for (ArcBillDto bill : voucher.getVoucherBills()) {
                all.add(bill);
                addBillChildren(all, bill);
            }
        }
        for (ArcBillDto bill : billDtoList) {
            addBillChildren(all, bill);
        }
        return new ArrayList<>(all);
    }

    private static void addBillChildren(Set<ArcBaseDto> all, ArcBillDto bill) {
        all.addAll(bill.getBillInvoices());
        all.addAll(bill.getBillBanks());
        all.addAll(bill.getUpperBills());
    }

    /**
     * 加载档案的查询对象
     */
    public void loadDtoData(List<ArcBaseDto> dtos) {
        BusRelationHelper.loadQueryObj(dtos);
    }

    /**
     * 构建关联关系并加载全部查询对象
     */
    public void loadData() {
        loadDtoData(loadDto());
    }

    /**
     * 序列化为 Base64，作为页面缓存（查询对象不在其中）
     */
    public String getCacheBase64() {
        return SerializationUtils.serializeToBase64(this);
    }
}
