/*
 * Drives the ledger, journal, periodic-report and register searches through Play over books.json
 * and reads the reportlistap grid back. Small helpers build the open step, fetch the grid, read
 * one column, take the form shown last and render a column's cell texts. Each form's two rows in
 * books.json carry a base id and base plus one, which lets the loop tests work from a single
 * number per form. The tests cover default rows and management status, filters and sort, period
 * captions, the detail toggle, the batch view limit, picker mode, select all and the row links.
 */
package kd.eafc.fr.formplugin.report;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import host.Play;
import kd.bos.entity.report.ReportColumn;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.report.ReportView;
import kd.bos.report.ReportList;

/** The ledger, journal, periodic-report and register searches over books.json (batch_view_max 1). */
class FrReportListTest {
    /**
     * An empty query runs the report with no panel filter, header condition or sort.
     */
    private static final String QUERY = "{\"query\":{}}";

    private static String open(String form) {
        return "{\"open\":\"" + form + "\"}";
    }

    private static ReportList grid(Play play) {
        return play.<ReportView>view().getControl("reportlistap");
    }

    /**
     * Reads one field of each grid row in display order.
     */
    private static List<Object> column(Play play, String field) {
        return grid(play).rows().stream().map(r -> r.get(field)).collect(Collectors.toList());
    }

    /**
     * The form shown last, which is the one the preceding click or link opened.
     */
    private static FormShowParameter lastShown(Play play) {
        List<FormShowParameter> shown = play.view().shown();
        return shown.get(shown.size() - 1);
    }

    @Test
    void everyReportKeepsArchivedRowsAndDefaultsTheManagementStatus() {
        // Each form paired with the first of its two bill ids in books.json.
        String[][] forms = {{"eafc_fr_ledger", "111"}, {"eafc_fr_subledger", "121"}, {"eafc_fr_assetscard", "131"},
                {"eafc_fr_journal_cash", "141"}, {"eafc_fr_journal_deposit", "151"}, {"eafc_fr_tax_declaration", "161"},
                {"eafc_fr_bank_reconciliatio", "171"}, {"eafc_fr_bank_statement", "181"}, {"eafc_fr_month_report", "211"},
                {"eafc_fr_quarter_report", "221"}, {"eafc_fr_half_year_report", "231"}, {"eafc_fr_year_report", "241"},
                {"eafc_fr_assetscard_list", "311"}, {"eafc_fr_appraise_opinion", "321"}, {"eafc_fr_archived_list", "331"},
                {"eafc_fr_destroy_list", "341"}};
        for (String[] form : forms) {
            // Play.on resets the host, so each form starts on fresh data and an empty transcript.
            Play play = Play.on("books.json", open(form[0]), QUERY);
            long first = Long.parseLong(form[1]);
            assertEquals(Arrays.asList(first, first + 1), column(play, "eafc_bill_fid"), form[0]);
            // The second line of the output is the column header; only forms that list the status
            // column check it.
            if (play.last().get(1).contains("| eafc_mgmt_status_m")) {
                // the second row has only a non-FILE status row, so it shows the default '6'
                assertEquals(Arrays.asList("2", "6"), column(play, "eafc_mgmt_status_m"), form[0]);
            }
        }
    }

    @Test
    void ledgerQueryAppliesPanelHeaderAndFastFiltersAndSort() {
        Play play = Play.on("books.json", open("eafc_fr_ledger"),
                "{\"query\":{\"sort\":\"eafc_period_c desc\"}}");
        // Sorting by period descending puts 112 before 111.
        assertEquals(Arrays.asList(112L, 111L), column(play, "eafc_bill_fid"));
        // Row 2 is bill 111, with its org, period, book, archive number DH-111 and shelf A-01-01,
        // followed by the last two values 1 and 2.
        assertTrue(play.last().contains("  2 | 总部 | 2024-01 | 总账 | DH-111 | A-01-01 | 1 | 2"), play.last().toString());

        // Org 200 alone keeps 112.
        play.then("{\"query\":{\"filter\":{\"eafc_arcorg.id\":[200]}}}");
        assertEquals(Arrays.asList(112L), column(play, "eafc_bill_fid"));
        // This gives 111 although the org 200 filter would have excluded it, which shows that each
        // query step replaces the earlier panel filter instead of adding to it.
        play.then("{\"query\":{\"head\":[{\"field\":\"eafc_mgmt_status_m\",\"op\":\"=\",\"value\":\"2\"}]}}");
        assertEquals(Arrays.asList(111L), column(play, "eafc_bill_fid"));
        // The fast search on the name column matches only 112.
        play.then("{\"query\":{\"fast\":[{\"fields\":[\"eafc_name_c\"],\"values\":[\"应收\"]}]}}");
        assertEquals(Arrays.asList(112L), column(play, "eafc_bill_fid"));
    }

    @Test
    void periodicReportsShowTheirPeriodTexts() {
        Play play = Play.on("books.json", open("eafc_fr_month_report"), "{\"query\":{\"sort\":\"eafc_period_c desc\"}}");
        // Transcript index 2 holds the form caption.
        assertEquals("caption 月报检索", play.transcript().get(2));
        // The first data row of the month report shows the period, the year and the month as
        // separate texts.
        assertEquals("  1 | 分公司 | 利润表 | 2024年09月 | 2024年 | 9月 | DH-212 |  | 1 | 6", play.last().get(2));
        play = Play.on("books.json", open("eafc_fr_quarter_report"), QUERY);
        // cellText gives the text the column displays, not the raw stored value.
        assertEquals(Arrays.asList("第一季度", "第三季度"), texts(play, "eafc_quarter_c"));
        play = Play.on("books.json", open("eafc_fr_half_year_report"), QUERY);
        assertEquals(Arrays.asList("上半年", "下半年"), texts(play, "eafc_half_year_c"));
        play = Play.on("books.json", open("eafc_fr_year_report"), QUERY);
        assertEquals("caption 年报检索", play.transcript().get(2));
    }

    /**
     * Finds the grid column with the given field key and renders each row's cell through the view;
     * get() throws if no column has that key.
     */
    private static List<String> texts(Play play, String key) {
        ReportView view = play.view();
        ReportColumn column = grid(play).getColumns().stream()
                .map(c -> (ReportColumn) c).filter(c -> key.equals(c.getFieldKey())).findFirst().get();
        return grid(play).rows().stream().map(r -> view.cellText(column, r)).collect(Collectors.toList());
    }

    @Test
    void detailToggleBringsAndRemovesTheEntryRows() {
        Play play = Play.on("books.json", open("eafc_fr_ledger"), QUERY);
        // Before the toggle, show-detail is visible and the entry columns are hidden, with one row
        // per bill.
        assertTrue(play.view().isVisible("eafc_show_detail") && !play.view().isVisible("eafc_account_i"));
        assertEquals(2, grid(play).rows().size());

        play.then("{\"click\":\"eafc_show_detail\"}");
        // The toggle stores 1 under EAFC_REPORT_SHOW_DETAIL in the query's custom parameters.
        assertEquals("1", play.<ReportView>view().getQueryParam().getCustomParam().get("EAFC_REPORT_SHOW_DETAIL"));
        assertTrue(play.view().isVisible("eafc_account_i") && play.view().isVisible("eafc_amount_i"));
        // Detail gives one row per entry: bill 111 has accounts 1001 and 2202, while 112 has no
        // entry and keeps one row with null.
        assertEquals(Arrays.asList("1001", "2202", null), column(play, "eafc_account_i"));
        assertEquals(Arrays.asList(111L, 111L, 112L), column(play, "eafc_bill_fid"));

        play.then("{\"click\":\"eafc_hide_detail\"}");
        assertFalse(play.view().isVisible("eafc_account_i"));
        assertEquals(Arrays.asList(111L, 112L), column(play, "eafc_bill_fid"));
        // Hiding the detail removes the entry field from the row values as well as from the
        // columns.
        assertFalse(grid(play).rows().get(0).values().containsKey("eafc_entryentity.eafc_account"));
    }

    @Test
    void batchViewOpensTheViewerUpToTheConfiguredLimit() {
        Play play = Play.on("books.json", open("eafc_fr_journal_cash"), QUERY, "{\"click\":\"eafc_batch_view\"}");
        // Without a selection, only a tip shows.
        assertEquals(Arrays.asList("tip: 请勾选要调阅的数据"), play.last());

        play.then("{\"select\":[2]}", "{\"click\":\"eafc_batch_view\"}");
        assertEquals("eafc_voucher_details", lastShown(play).getFormId());
        assertEquals(Arrays.asList(142L), lastShown(play).getCustomParam("voucherId"));

        // Two rows exceed the maximum of 1, so only a tip shows, and the shown list still holds
        // just the viewer opened earlier.
        play.then("{\"select\":[1,2]}", "{\"click\":\"eafc_batch_view\"}");
        assertEquals(Arrays.asList("tip: 勾选的调阅数据已超过最大数1，请重新勾选"), play.last());
        assertEquals(1, play.view().shown().size());
    }

    @Test
    void pickerModeDefaultsTheOrgAndReturnsTheSelection() {
        // Picker mode with arcOrgId 200 narrows the tax declarations to 162.
        Play play = Play.on("books.json",
                "{\"open\":{\"form\":\"eafc_fr_tax_declaration\",\"params\":{\"parentViewId\":\"p0\",\"selectdata\":\"1\",\"arcOrgId\":\"200\"}}}",
                QUERY);
        assertTrue(play.view().isVisible("eafc_select_ok") && !play.view().isVisible("eafc_batch_view"));
        assertEquals(Arrays.asList(162L), column(play, "eafc_bill_fid"));
        // opened by a parent without billstatus "3", the row links do nothing
        play.then("{\"hyperlink\":{\"field\":\"eafc_period_c\",\"row\":1}}");
        assertTrue(play.view().shown().isEmpty());

        play.then("{\"select\":[1]}", "{\"click\":\"eafc_select_ok\"}");
        assertTrue(play.transcript().contains("return to parent: [162]"));
        assertTrue(play.view().isClosed());
    }

    @Test
    void selectAllThenClear() {
        Play play = Play.on("books.json", open("eafc_fr_quarter_report"), QUERY, "{\"click\":\"selectall\"}");
        assertTrue(Arrays.equals(new int[]{1, 2}, grid(play).getEntryState().getSelectedRows()));
        play.then("{\"click\":\"selectall_cancel\"}");
        assertEquals(0, grid(play).getEntryState().getSelectedRows().length);
    }

    @Test
    void rowLinksOpenTheFileViewTheViewerAndTheStorageViews() {
        // Each entry gives the form, the linked field and the id that row 1 passes to the file
        // view as rowId.
        String[][] viewLinks = {{"eafc_fr_subledger", "eafc_period_c", "121"}, {"eafc_fr_assetscard", "eafc_assetscard_code_c", "131"},
                {"eafc_fr_journal_deposit", "eafc_archivenum_c", "151"}, {"eafc_fr_year_report", "eafc_type_c", "241"},
                {"eafc_fr_destroy_list", "eafc_period_c", "341"}};
        for (String[] link : viewLinks) {
            Play play = Play.on("books.json", open(link[0]), QUERY,
                    "{\"hyperlink\":{\"field\":\"" + link[1] + "\",\"row\":1}}");
            assertEquals("eafc_fr_file_view", lastShown(play).getFormId(), link[0]);
            assertEquals(Long.valueOf(link[2]), lastShown(play).getCustomParam("rowId"), link[0]);
        }
        // The file code link on ledger row 2 opens the voucher viewer for bill 112.
        Play play = Play.on("books.json", open("eafc_fr_ledger"), QUERY, "{\"hyperlink\":{\"field\":\"eafc_file_code_c\",\"row\":2}}");
        assertEquals("eafc_voucher_details", lastShown(play).getFormId());
        assertEquals(Arrays.asList(112L), lastShown(play).getCustomParam("voucherId"));
        // The shelf link opens the bill's store info and passes the bill id.
        play.then("{\"hyperlink\":{\"field\":\"eafc_shelf_location_obj_c\",\"row\":2}}");
        assertEquals("eafc_fr_store_info", lastShown(play).getFormId());
        assertEquals((Object) 112L, lastShown(play).getCustomParam("billId"));
        // the file location: the archive's own place, or its volume's once it is filed in one
        play.then("{\"hyperlink\":{\"field\":\"eafc_store_info\",\"row\":1}}");
        assertEquals("eafc_fr_store_info", lastShown(play).getFormId());
        assertEquals((Object) 111L, lastShown(play).getCustomParam("billId"));
        // Row 2's archive is filed in volume 700, so this link opens the volume's store form
        // instead.
        play.then("{\"hyperlink\":{\"field\":\"eafc_store_info\",\"row\":2}}");
        assertEquals("eafc_fr_store_volume_info", lastShown(play).getFormId());
        assertEquals((Object) 700L, lastShown(play).getCustomParam("volumeId"));
    }
}
