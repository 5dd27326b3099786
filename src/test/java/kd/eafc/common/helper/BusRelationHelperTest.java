package kd.eafc.common.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import host.Store;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.eafc.common.dto.archive.ArcBaseDto;
import kd.eafc.common.dto.archive.ArcBillDto;
import kd.eafc.common.dto.archive.ArcCollectionDataDto;
import kd.eafc.common.dto.archive.ArcVoucherDto;

class BusRelationHelperTest {

    @BeforeEach
    void load() {
        Store.load(Paths.get("src/test/resources/data/viewer.json"));
    }

    private static List<Long> ids(Collection<? extends ArcBaseDto> dtos) {
        return dtos.stream().map(ArcBaseDto::getId).collect(Collectors.toList());
    }

    @Test
    void voucherGraphIsBuiltCachedAndReloaded() {
        ArcCollectionDataDto data = BusRelationHelper.getArcCollectionDataBatchView(Arrays.asList(1001L, 1001L, 9999L), "PZ", false, true);
        assertEquals(Arrays.asList(1001L), ids(data.getVoucherDtoList()));
        List<ArcBaseDto> all = data.loadDto();
        assertEquals(Arrays.asList(1001L, 3001L, 4001L, 5001L, 2001L, 3002L, 4002L, 2003L, 2002L), ids(all));
        ArcVoucherDto voucher = data.getVoucherDtoList().get(0);
        assertEquals(Arrays.asList(2001L, 2002L), ids(voucher.getVoucherBills()));
        assertEquals("HT", voucher.getCustomBuss().iterator().next().getBusinessType());
        ArcBillDto bill = voucher.getVoucherBills().iterator().next();
        assertEquals(Arrays.asList(2003L), ids(bill.getUpperBills()));

        data.loadDtoData(all);
        // 业务记录补上档案基础表的字段
        assertEquals("eafc_voucher", voucher.getQueryObj().getDynamicObjectType().getName());
        assertEquals("记", voucher.getQueryObj().getString("eafc_voucher_type"));
        assertEquals(3, voucher.getQueryObj().getDynamicObjectCollection("eafc_entryfile").size());
        assertEquals("铁路电子客票", bill.getBillInvoices().iterator().next().getQueryObj().getString("invoice_type.name"));

        // 缓存只有关联关系，反序列化后不再查关系表
        ArcCollectionDataDto cached = (ArcCollectionDataDto) SerializationUtils.deSerializeFromBase64(data.getCacheBase64());
        Store.get().rows("eafc_voucher_bill").clear();
        ArcVoucherDto cachedVoucher = cached.getVoucherDtoList().get(0);
        assertNull(cachedVoucher.getQueryObj());
        cached.loadDtoData(cached.loadDto());
        assertEquals(Arrays.asList(2001L, 2002L), ids(cachedVoucher.getVoucherBills()));
        assertEquals("0001", cachedVoucher.getQueryObj().getString("eafc_vouchernum"));
    }

    @Test
    void collectionOfOneTypeKeepsOnlyThatTypeAndMarksRelatedBills() {
        ArcCollectionDataDto data = BusRelationHelper.getArcCollectionData(Arrays.asList(1001L, 2001L), "DY", false, false);
        data.loadData();
        assertTrue(data.getVoucherDtoList().isEmpty());
        ArcBillDto bill = data.getBillDtoList().get(0);
        assertEquals(2001L, bill.getId());
        assertTrue(bill.isRelation());
        assertTrue(bill.getUpperBills().isEmpty());
        assertEquals(Arrays.asList(4002L), ids(bill.getBillBanks()));
        assertEquals("T-2", bill.getBillBanks().iterator().next().getQueryObj().getString("eafc_tradeid"));
    }
}
