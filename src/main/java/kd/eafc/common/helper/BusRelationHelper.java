/*
 * Builds archive collections from selected ids, links them to the archives recorded against them
 * in the relation tables, and loads the records behind every reference. create filters the ids.
 * loadRelation queries the voucher links first, then the links of selected and newly reached
 * bills, and finally flags which selected archives appear in bill upstream relations. One map
 * keyed by class and id makes every reference to an archive the same object. loadQueryObj loads
 * references in bulk per entity and fills missing fields from the base-bill record.
 */
package kd.eafc.common.helper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.eafc.common.dto.archive.ArcBankDto;
import kd.eafc.common.dto.archive.ArcBaseDto;
import kd.eafc.common.dto.archive.ArcBillDto;
import kd.eafc.common.dto.archive.ArcCollectionDataDto;
import kd.eafc.common.dto.archive.ArcCustomBusDto;
import kd.eafc.common.dto.archive.ArcInvoiceDto;
import kd.eafc.common.dto.archive.ArcUpperBillDto;
import kd.eafc.common.dto.archive.ArcVoucherDto;
import kd.eafc.common.dto.archive.BusinessTypeConfig;
import kd.eafc.common.dto.category.BusinessTypeDto;

import org.apache.commons.lang3.StringUtils;

/**
 * 档案业务关系：按所选档案构建档案集合，读取关联关系表，加载档案记录。
 * 关系表：凭证-单据 eafc_voucher_bill、凭证-发票 eafc_voucher_invoice、凭证-回单 eafc_voucher_bank_receipt、
 * 单据-发票 eafc_bill_invoice、单据-回单 eafc_bill_bank_receipt、单据上下游 eafc_bill_relation、
 * 自定义业务 fpy_business_relation。
 */
public class BusRelationHelper {

    private static final String BASE_BILL = "eafc_base_bill";
    private static final String BILL_BUSINESS_NUMBER = "DY";

    /**
     * 按业务类型取档案集合：所选 id 中只保留该业务类型的档案
     *
     * @param onlySelf  只取所选档案本身，不带出关联档案
     * @param upperBill 带出单据的上游单据
     */
    public static ArcCollectionDataDto getArcCollectionData(List<Long> ids, String businessNumber, boolean onlySelf, boolean upperBill) {
        return create(ids, businessNumber, onlySelf, upperBill, true);
    }

    /**
     * 批量调阅：所选档案从该业务类型的业务对象读取，找不到的 id 不在集合中
     *
     * @param onlySelf  只取所选档案本身，不带出关联档案
     * @param upperBill 带出单据的上游单据
     */
    public static ArcCollectionDataDto getArcCollectionDataBatchView(List<Long> ids, String businessNumber, boolean onlySelf, boolean upperBill) {
        return create(ids, businessNumber, onlySelf, upperBill, false);
    }

    /**
     * When sameType is true, the ids are checked against eafc_base_bill restricted to the business
     * code; when false, they are checked against the type's own entity. Voucher-side DTOs carry
     * the type's entity, or eafc_base_bill when the type is unknown or has no form id.
     */
    private static ArcCollectionDataDto create(List<Long> ids, String businessNumber, boolean onlySelf, boolean upperBill, boolean sameType) {
        ArcCollectionDataDto data = new ArcCollectionDataDto(businessNumber, onlySelf, upperBill);
        BusinessTypeDto type = new BusinessTypeConfig().getBusinessObjByBusNum(businessNumber);
        String entity = type == null || StringUtils.isBlank(type.getFormId()) ? BASE_BILL : type.getFormId();
        QFilter filter = new QFilter("id", "in", ids);
        String queryEntity = entity;
        if (sameType) {
            queryEntity = BASE_BILL;
            // Restricts the check to rows of this business type, so ids of other types are dropped
            // without error.
            filter = filter.and(new QFilter("eafc_business.number", "=", businessNumber));
        }
        Set<Long> found = new LinkedHashSet<>();
        for (DynamicObject row : QueryServiceHelper.query(queryEntity, "id", filter.toArray())) {
            found.add(row.getLong("id"));
        }
        // 按所选顺序，重复的 id 只取一次
        for (Long id : new LinkedHashSet<>(ids)) {
            // Ids the query did not return are skipped. For example, ids [5, 3, 5] with 3 not
            // found give a single DTO for 5.
            if (!found.contains(id)) {
                continue;
            }
            // Only the DY code goes to the bill list; every other code, custom ones included,
            // becomes an ArcVoucherDto.
            if (BILL_BUSINESS_NUMBER.equals(businessNumber)) {
                data.getBillDtoList().add(new ArcBillDto(id));
            } else {
                data.getVoucherDtoList().add(new ArcVoucherDto(id, entity));
            }
        }
        return data;
    }

    /**
     * 读取关联关系表，把关联档案挂到所选档案下；同一关联档案在集合中只有一个对象
     */
    public static void loadRelation(ArcCollectionDataDto data, boolean upperBill) {
        // Shared-instance registry in which key and value are the first DTO seen for a class and
        // id, so later lookups return that same object.
        Map<ArcBaseDto, ArcBaseDto> known = new HashMap<>();
        List<ArcVoucherDto> vouchers = data.getVoucherDtoList();
        // Local copy, so bills reached through vouchers can join the second round without changing
        // the selected bill list.
        List<ArcBillDto> bills = new ArrayList<>(data.getBillDtoList());
        // Selected bills are registered first, so a voucher that links to a selected bill attaches
        // that same object.
        bills.forEach(bill -> known.put(bill, bill));
        List<Long> voucherIds = ids(vouchers);

        Map<Long, List<Long>> voucherBills = queryRelation("eafc_voucher_bill", "eafc_voucherid", "eafc_billid", voucherIds, null);
        Map<Long, List<Long>> voucherInvoices = queryRelation("eafc_voucher_invoice", "eafc_voucherid", "eafc_invoiceid", voucherIds, null);
        Map<Long, List<Long>> voucherBanks = queryRelation("eafc_voucher_bank_receipt", "eafc_voucherid", "eafc_bankreceiptid", voucherIds, null);
        // Custom business links are also limited to rows whose parent code is the collection's
        // business code.
        Map<Long, List<Long>> customBuss = queryRelation("fpy_business_relation", "fpy_parent_pk", "fpy_child_pk", voucherIds,
                new QFilter("fpy_parent_busnum", "=", data.getBusinessNumber()));
        // A child id with no base-bill row gets no type and is skipped below.
        Map<Long, DynamicObject> customTypes = queryCustomTypes(customBuss);
        for (ArcVoucherDto voucher : vouchers) {
            for (Long id : voucherBills.getOrDefault(voucher.getId(), new ArrayList<>())) {
                ArcBillDto bill = share(known, new ArcBillDto(id));
                voucher.getVoucherBills().add(bill);
                // contains uses class-plus-id equality, so a bill linked to two vouchers is queued
                // only once.
                if (!bills.contains(bill)) {
                    bills.add(bill);
                }
            }
            addAll(known, voucher.getVoucherInvoices(), voucherInvoices.get(voucher.getId()), ArcInvoiceDto::new);
            addAll(known, voucher.getVoucherBanks(), voucherBanks.get(voucher.getId()), ArcBankDto::new);
            for (Long id : customBuss.getOrDefault(voucher.getId(), new ArrayList<>())) {
                DynamicObject type = customTypes.get(id);
                // A custom DTO takes its code and entity from the base-bill row of the child id.
                if (type != null) {
                    voucher.getCustomBuss().add(share(known, new ArcCustomBusDto(id,
                            type.getString("eafc_business.number"), type.getString("eafc_business.eafc_billid"))));
                }
            }
        }

        // The second round runs after all vouchers, so bills reached through any voucher are
        // covered by one query per relation table.
        List<Long> billIds = ids(bills);
        Map<Long, List<Long>> billInvoices = queryRelation("eafc_bill_invoice", "eafc_billid", "eafc_invoiceid", billIds, null);
        Map<Long, List<Long>> billBanks = queryRelation("eafc_bill_bank_receipt", "eafc_billid", "eafc_bankreceiptid", billIds, null);
        Map<Long, List<Long>> upperBills = upperBill
                ? queryRelation("eafc_bill_relation", "eafc_billid", "eafc_upper_billid", billIds, null) : new HashMap<>();
        for (ArcBillDto bill : bills) {
            addAll(known, bill.getBillInvoices(), billInvoices.get(bill.getId()), ArcInvoiceDto::new);
            addAll(known, bill.getBillBanks(), billBanks.get(bill.getId()), ArcBankDto::new);
            // Upstream bills use their own class, so an upstream bill that is also a selected bill
            // is a separate object.
            addAll(known, bill.getUpperBills(), upperBills.get(bill.getId()), ArcUpperBillDto::new);
        }

        // 所选档案是否存在单据上下游关系
        List<ArcBaseDto> selected = new ArrayList<>(vouchers);
        // Only selected archives get the relation flag; linked archives keep false.
        selected.addAll(data.getBillDtoList());
        List<Long> selectedIds = ids(selected);
        if (!selectedIds.isEmpty()) {
            Set<Long> related = new LinkedHashSet<>();
            // Matches either side of a row, so row (7, 4) marks both 7 and 4 as related.
            QFilter filter = new QFilter("eafc_billid", "in", selectedIds).or(new QFilter("eafc_upper_billid", "in", selectedIds));
            for (DynamicObject row : QueryServiceHelper.query("eafc_bill_relation", "eafc_billid,eafc_upper_billid", filter.toArray())) {
                related.add(row.getLong("eafc_billid"));
                related.add(row.getLong("eafc_upper_billid"));
            }
            // Every selected DTO is set here, so an earlier true flag becomes false when no row
            // matches.
            selected.forEach(dto -> dto.setRelation(related.contains(dto.getId())));
        }
    }

    /**
     * 按业务对象分组加载档案记录；业务对象的记录补上档案基础表同 id 记录的字段（文件分录、业务类型、实物状态等）。
     * 找不到记录的档案查询对象为 null。
     */
    public static void loadQueryObj(Collection<? extends ArcBaseDto> dtos) {
        // The linked map keeps entity groups in first-seen order, and each group becomes one bulk
        // load.
        Map<String, List<ArcBaseDto>> byEntity = new LinkedHashMap<>();
        for (ArcBaseDto dto : dtos) {
            byEntity.computeIfAbsent(dto.getEntityName(), k -> new ArrayList<>()).add(dto);
        }
        // Base-bill records for all ids are loaded once and reused, both as the records of
        // base-bill DTOs and as the source of copied fields.
        Map<Long, DynamicObject> baseBills = load(BASE_BILL, ids(dtos));
        for (Map.Entry<String, List<ArcBaseDto>> entry : byEntity.entrySet()) {
            boolean base = BASE_BILL.equals(entry.getKey());
            Map<Long, DynamicObject> records = base ? baseBills : load(entry.getKey(), ids(entry.getValue()));
            for (ArcBaseDto dto : entry.getValue()) {
                DynamicObject record = records.get(dto.getId());
                DynamicObject baseBill = baseBills.get(dto.getId());
                // Copies only properties that the entity record lacks, so fields the entity
                // defines keep their own values.
                if (record != null && !base && baseBill != null) {
                    for (IDataEntityProperty property : baseBill.getDynamicObjectType().getProperties()) {
                        if (!record.containsProperty(property.getName())) {
                            record.set(property.getName(), baseBill.get(property));
                        }
                    }
                }
                // Set even when null, which clears any record left from an earlier load.
                dto.setQueryObj(record);
            }
        }
    }

    private static Map<Long, DynamicObject> load(String entity, List<Long> ids) {
        Map<Long, DynamicObject> records = new HashMap<>();
        // A blank entity or no ids returns an empty map without querying, so those DTOs end up
        // with a null record.
        if (StringUtils.isBlank(entity) || ids.isEmpty()) {
            return records;
        }
        for (DynamicObject record : BusinessDataServiceHelper.load(ids.toArray(), EntityMetadataCache.getDataEntityType(entity))) {
            records.put(record.getLong("id"), record);
        }
        return records;
    }

    /**
     * 关系表中 fromField 为所给 id 的行：fromField 值 -> toField 值（为 0 的不取），按表中顺序
     */
    private static Map<Long, List<Long>> queryRelation(String entity, String fromField, String toField, List<Long> fromIds, QFilter extra) {
        Map<Long, List<Long>> relation = new HashMap<>();
        // Empty input skips the query and yields an empty map, which callers read with get or
        // getOrDefault.
        if (fromIds.isEmpty()) {
            return relation;
        }
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter(fromField, "in", fromIds));
        filters.add(new QFilter(toField, "!=", 0L));
        if (extra != null) {
            filters.add(extra);
        }
        for (DynamicObject row : QueryServiceHelper.query(entity, fromField + "," + toField, filters.toArray(new QFilter[0]))) {
            List<Long> to = relation.computeIfAbsent(row.getLong(fromField), k -> new ArrayList<>());
            // Repeated pairs keep one entry, so rows (1, 8), (1, 9), (1, 8) give 1 -> [8, 9].
            if (!to.contains(row.getLong(toField))) {
                to.add(row.getLong(toField));
            }
        }
        return relation;
    }

    /**
     * 自定义业务档案的业务类型编码及业务对象，取自档案基础表
     */
    private static Map<Long, DynamicObject> queryCustomTypes(Map<Long, List<Long>> customBuss) {
        Map<Long, DynamicObject> types = new HashMap<>();
        Set<Long> ids = new LinkedHashSet<>();
        // Child ids are merged across vouchers, so each one is queried once.
        customBuss.values().forEach(ids::addAll);
        if (!ids.isEmpty()) {
            QFilter filter = new QFilter("id", "in", new ArrayList<>(ids));
            for (DynamicObject row : QueryServiceHelper.query(BASE_BILL, "id,eafc_business.number,eafc_business.eafc_billid", filter.toArray())) {
                types.put(row.getLong("id"), row);
            }
        }
        return types;
    }

    private static <T extends ArcBaseDto> void addAll(Map<ArcBaseDto, ArcBaseDto> known, Set<T> target, List<Long> ids, Function<Long, T> create) {
        // A voucher or bill with no rows gets null here and is left unchanged.
        if (ids != null) {
            ids.forEach(id -> target.add(share(known, create.apply(id))));
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends ArcBaseDto> T share(Map<ArcBaseDto, ArcBaseDto> known, T dto) {
        // computeIfAbsent returns the registered DTO when one with the same class and id exists;
        // otherwise it registers and returns the new one. The cast holds because equal DTOs share
        // a class.
        return (T) known.computeIfAbsent(dto, k -> dto);
    }

    private static List<Long> ids(Collection<? extends ArcBaseDto> dtos) {
        List<Long> ids = new ArrayList<>();
        dtos.forEach(dto -> ids.add(dto.getId()));
        return ids;
    }
}
