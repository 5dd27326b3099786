/*
 * Tests the custom contract report eafc_fr_custom_contract against billreports.json. It uses the
 * column helper from BillFRReportTest to read one field of every row. The tests cover the caption,
 * voucher-number filters with or-alternatives, an empty fast search, the parameters of the batch
 * view, and a cancelled open when no business type uses the report.
 */
package kd.eafc.fr.formplugin.report.custom;

import static kd.eafc.fr.formplugin.report.BillFRReportTest.column;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import host.Play;

class CustomCbReportTest {
    private static final String OPEN = "{\"open\":\"eafc_fr_custom_contract\"}";

    @Test
    void listsTheTypesArchivedRecordsWithTheirVouchers() {
        Play play = Play.on("billreports.json", OPEN, "{\"click\":\"eafc_show_otherinfo\"}");
        // The third transcript line carries the caption set on open.
        assertEquals("caption 合同检索", play.transcript().get(2));
        assertEquals(Arrays.asList(61L, 62L), column(play, "eafc_bill_fid"));
        // Record 62 has no voucher, so its voucher name-number is null.
        assertEquals(Arrays.asList("记0001", null), column(play, "eafc_vnamenum_v"));
    }

    @Test
    void voucherNumberAlternativesAndAnEmptyFastSearchFilterTheRecords() {
        // The or-list adds a second alternative, so the head filter matches %0009% or %0001%; only
        // record 61 (记0001) matches either.
        Play play = Play.on("billreports.json", OPEN, "{\"click\":\"eafc_show_otherinfo\"}",
                "{\"query\":{\"head\":[{\"field\":\"eafc_vnamenum_v\",\"op\":\"like\",\"value\":\"%0009%\",\"or\":[{\"op\":\"like\",\"value\":\"%0001%\"}]}]}}");
        assertEquals(Arrays.asList(61L), column(play, "eafc_bill_fid"));

        // A fast search with an empty values list filters nothing, so both records return.
        play.then("{\"query\":{\"fast\":[{\"fields\":[\"eafc_billno\"],\"values\":[]}]}}");
        assertEquals(Arrays.asList(61L, 62L), column(play, "eafc_bill_fid"));
    }

    @Test
    void batchViewSendsTheBusinessTypeNumberTheViewerReads() {
        Play play = Play.on("billreports.json", OPEN, "{\"select\":[1,2]}", "{\"click\":\"eafc_batch_view\"}");
        // The viewer is sent business type number HT as CUS_TYPE_BUSINESS_NUM, along with both
        // selected ids.
        assertEquals("HT", play.view().shown().get(0).getCustomParam("CUS_TYPE_BUSINESS_NUM"));
        assertEquals(Arrays.asList(61L, 62L), play.view().shown().get(0).getCustomParam("voucherId"));
    }

    @Test
    void openIsCancelledWhenNoBusinessTypeUsesTheReport() {
        // empty.json holds no business type configured for this report.
        Play play = Play.on("empty.json", OPEN);
        // With no such type, opening the form is cancelled with a message.
        assertEquals("open cancelled: 分类配置找不到当前分类对应报表,请进入配置", play.last().get(1));
    }
}
