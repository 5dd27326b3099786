/*
 * Tests the bill archive report and its v2 variant through Play over billreports.json. Each test
 * opens the report, runs query, click or select steps, and reads the grid back with column, which
 * the other report tests import. The cases cover one row per bill against one row per voucher
 * link, voucher and archive-type filters, a fast search with no values, the download flow from
 * selection through export to the download record, and the order in which v2 validates its filter
 * before it runs the query.
 */
package kd.eafc.fr.formplugin.report;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import host.Play;
import kd.bos.mvc.report.ReportView;
import kd.bos.report.ReportList;

public class BillFRReportTest {
    private static final String OPEN = "{\"open\":\"eafc_fr_bill_report\"}";

    /**
     * Reads one field from every row of the reportlistap grid, in display order, so tests can
     * compare it with Arrays.asList.
     */
    public static List<Object> column(Play play, String field) {
        ReportList grid = play.<ReportView>view().getControl("reportlistap");
        return Arrays.asList(grid.rows().stream().map(r -> r.get(field)).toArray());
    }

    @Test
    void listsArchivedBillsOncePerBillOrOncePerVoucherLinkWithTheDisplayCount() {
        Play play = Play.on("billreports.json", OPEN, "{\"query\":{}}");
        // By default each bill appears once; the first line of the last step's output gives both
        // the row count and the count.
        assertEquals(Arrays.asList(21L, 22L, 23L), column(play, "eafc_bill_fid"));
        assertEquals("rows: 3 (count 3)", play.last().get(0));
        // The amount column, an entry-level field, stays hidden in this view.
        assertTrue(!play.view().isVisible("eafc_amount_i"));

        play.then("{\"click\":\"eafc_show_otherinfo\"}");
        // The toggle adds a row per voucher link: bill 21 has two vouchers, and 23 has none, so it
        // keeps one row with a null voucher number.
        assertEquals(Arrays.asList(21L, 21L, 22L, 23L), column(play, "eafc_bill_fid"));
        assertEquals(Arrays.asList("记0001", "记0002", "记0001", null), column(play, "eafc_vnamenum_v"));
        assertEquals("rows: 4 (count 4)", play.last().get(0));
    }

    @Test
    void voucherFieldAndArchiveTypeFiltersNarrowTheBills() {
        Play play = Play.on("billreports.json", OPEN, "{\"query\":{\"filter\":{\"eafc_archivenum_v\":\"GD-02\"}}}");
        assertEquals(Arrays.asList(21L), column(play, "eafc_bill_fid"));

        // A voucher number that no bill links to empties the grid; it does not fall back to
        // showing every bill.
        play.then("{\"query\":{\"filter\":{\"eafc_archivenum_v\":\"GD-09\"}}}");
        assertEquals("rows: 0 (count 0)", play.last().get(0));

        play.then("{\"query\":{\"head\":[{\"field\":\"eafc_archive_type\",\"op\":\"=\",\"value\":\"2\"}]}}");
        assertEquals(Arrays.asList(23L), column(play, "eafc_bill_fid"));

        // An or branch under a header condition: GD-09 matches nothing and GD-02 matches 21, so
        // the union is 21 alone.
        play.then("{\"query\":{\"head\":[{\"field\":\"eafc_archivenum_v\",\"op\":\"=\",\"value\":\"GD-09\",\"or\":[{\"op\":\"=\",\"value\":\"GD-02\"}]}]}}");
        assertEquals(Arrays.asList(21L), column(play, "eafc_bill_fid"));
    }

    @Test
    void fastSearchWithNoValuesKeepsEveryVoucherRow() {
        // An empty values list leaves the fast filter with no effect, so all four voucher rows
        // remain.
        Play play = Play.on("billreports.json", OPEN, "{\"click\":\"eafc_show_otherinfo\"}",
                "{\"query\":{\"fast\":[{\"fields\":[\"eafc_billno\"],\"values\":[]}]}}");
        assertEquals(Arrays.asList(21L, 21L, 22L, 23L), column(play, "eafc_bill_fid"));
    }

    @Test
    void downloadAsksForRowsThenOpensTheExportDialogForBills() {
        Play play = Play.on("billreports.json", OPEN, "{\"query\":{}}", "{\"click\":\"eafc_output_file\"}");
        // Download with nothing selected only shows a tip and opens no form.
        assertEquals(Arrays.asList("tip: 请勾选要下载的数据"), play.last());

        play.then("{\"select\":[1,3]}", "{\"click\":\"eafc_output_file\"}");
        assertEquals("eafc_export_document", play.view().shown().get(0).getFormId());
        assertEquals("DY", play.view().shown().get(0).getCustomParam("type"));
        // Selecting rows 1 and 3 passes bill ids 21 and 23 as the export dialog's pkIds, with type
        // DY.
        assertEquals(Arrays.asList(21L, 23L), play.view().shown().get(0).getCustomParam("pkIds"));

        // Exporting one row creates a download task, and the downloads step then lists its status
        // and the zip entries it produced.
        play.then("{\"select\":[1]}", "{\"click\":\"eafc_output_file\"}", "{\"enter\":\"eafc_export_document\"}", "{\"operation\":\"export\"}");
        assertEquals("success: 下载任务创建成功，用户可进入档案管理-下载管理下可查看", play.last().get(play.last().size() - 1));
        play.then("{\"back\":true}", "{\"downloads\":true}");
        assertTrue(play.last().get(0).contains(": status 2 文件已生成"), play.last().toString());
        assertTrue(play.last().contains("  zip DA-001_S21/单据_DA-001_S21.pdf"), play.last().toString());
    }

    @Test
    void v2ChecksOrgBookTypeAndAmountRangeInTurn() {
        Play play = Play.on("billreports.json", "{\"open\":\"eafc_fr_bill_report_v2\"}", "{\"query\":{}}");
        // Without an org, v2 stops at the first tip and never runs the query.
        assertEquals(Arrays.asList("tip: 请选择业务组织。", "query not run"), play.last());
        String org = "\"org_cf\":{\"id\":100}";
        play.then("{\"query\":{\"filter\":{" + org + "}}}");
        assertEquals("tip: 请选择账簿类型。", play.last().get(0));
        String both = org + ",\"eafc_book_type_cf\":{\"id\":701}";
        play.then("{\"query\":{\"filter\":{" + both + ",\"eafc_amount_min_cf\":500,\"eafc_amount_max_cf\":100}}}");
        assertEquals("tip: 最小金额不能大于最大金额。", play.last().get(0));
        // A maximum of 0 does not raise the min-greater-than-max tip, so the query runs and
        // returns no rows.
        play.then("{\"query\":{\"filter\":{" + both + ",\"eafc_amount_min_cf\":500,\"eafc_amount_max_cf\":0}}}");
        assertEquals("rows: 0", play.last().get(0));
    }
}
