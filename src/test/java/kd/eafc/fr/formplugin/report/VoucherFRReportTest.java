/*
 * Tests the voucher report form eafc_fr_voucher against the voucher.json data by replaying
 * scripted JSON steps through Play, then reading the report rows back by their bill id. The first
 * step opens the form, and the empty QUERY step runs the report with its default filter and order.
 * Later steps either re-query with a filter or sort, or click a toolbar button. The tests cover
 * paging order, detail mode, the batch-view limit, links, the entry-line modal and picker mode.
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

class VoucherFRReportTest {
    /**
     * OPEN names the report form. QUERY sends an empty query object, which makes the report fetch
     * with its defaults.
     */
    private static final String OPEN = "{\"open\":\"eafc_fr_voucher\"}";
    private static final String QUERY = "{\"query\":{}}";

    /**
     * Returns the eafc_bill_fid_c value of every row in the reportlistap grid, in display order.
     * In detail mode a voucher id appears once per entry line, so 1001 shows twice at 51.
     */
    private static List<Object> ids(Play play) {
        ReportList grid = play.<ReportView>view().getControl("reportlistap");
        return Arrays.asList(grid.rows().stream().map(r -> r.get("eafc_bill_fid_c")).toArray());
    }

    @Test
    void archivedVouchersComeInPagesInTheDefaultOrderWithTheirCount() {
        // 每页 2 张凭证：4 张已归档凭证分两批取数，按组织、期间倒序、凭证字、序号排列
        Play play = Play.on("voucher.json", OPEN, QUERY);
        // Expected default order is 1003, 1001, 1002, 1004, even though the data is fetched in two
        // pages of two vouchers each.
        assertEquals(Arrays.asList(1003L, 1001L, 1002L, 1004L), ids(play));
        // The first output line compares the rows shown with the counted total. Here both are 4.
        assertEquals("rows: 4 (count 4)", play.last().get(0));
        // Row 2 is voucher 1001, the second id in the list above. Its last two cells are expected
        // to read 1 and 2.
        assertEquals("  2 | 总部 | 2024-01 | 记 | 0001 | PZ-2024-0001 | A区1排 | 1 | 2", play.last().get(3));

        // With org 100 and the voucher number sorted descending, 1004 drops out; the picker test
        // at 91 finds it under org 200.
        play.then("{\"query\":{\"filter\":{\"eafc_arcorg.id\":[100]},\"sort\":\"eafc_vouchernum_c desc\"}}");
        assertEquals(Arrays.asList(1002L, 1001L, 1003L), ids(play));

        // 库位 is base data: the sort takes its name, as the rows carry it
        play.then("{\"query\":{\"sort\":\"eafc_shelf_location_obj_c desc\"}}");
        // Sorting by shelf location descending puts 1001 first, compared by the location name the
        // rows carry.
        assertEquals(1001L, ids(play).get(0));
    }

    @Test
    void managementStatusDefaultsToSixAndItsHeaderFilterRunsAfterTheJoin() {
        // A header filter on eafc_mgmt_status_m = "6".
        Play play = Play.on("voucher.json", OPEN, "{\"query\":{\"head\":[{\"field\":\"eafc_mgmt_status_m\",\"op\":\"=\",\"value\":\"6\"}]}}");
        // Voucher 1001 fails the status filter, so only three ids remain.
        assertEquals(Arrays.asList(1003L, 1002L, 1004L), ids(play));
        // The count stays 4 while only 3 rows show, so the total is taken before this header
        // filter applies.
        assertEquals("rows: 3 (count 4)", play.last().get(0));
    }

    @Test
    void detailModeListsEntryLinesAndCountsThem() {
        // Clicking eafc_show_detail switches to one row per voucher entry line.
        Play play = Play.on("voucher.json", OPEN, QUERY, "{\"click\":\"eafc_show_detail\"}");
        // Voucher 1001 has two entry lines, so it fills two rows and the total rises to 5.
        assertEquals(Arrays.asList(1003L, 1001L, 1001L, 1002L, 1004L), ids(play));
        assertEquals("rows: 5 (count 5)", play.last().get(0));
        // Row 3 is 1001's second entry line. The entry columns, a summary and a 0, sit between the
        // voucher number and the shelf location.
        assertTrue(play.last().contains("  3 | 总部 | 2024-01 | 记 | 0001 | PZ-2024-0001 | 付现金 | 0 | A区1排 | 1 | 2"), play.last().toString());

        // sorted by an entry column each voucher still comes once, on one page
        play.then("{\"query\":{\"sort\":\"eafc_summary_i asc\"}}");
        // Sorted by summary ascending, 1001's two lines still stay next to each other.
        assertEquals(Arrays.asList(1001L, 1001L, 1003L, 1004L, 1002L), ids(play));

        play.then("{\"click\":\"eafc_hide_detail\"}");
        // Hiding the detail brings back the four voucher rows in the default order.
        assertEquals(Arrays.asList(1003L, 1001L, 1002L, 1004L), ids(play));
    }

    @Test
    void batchViewPassesTheSelectedVouchersWithinTheLimit() {
        Play play = Play.on("voucher.json", OPEN, QUERY, "{\"click\":\"selectall\"}", "{\"click\":\"eafc_batch_view\"}");
        // Selecting all four rows exceeds the limit of 2, so only the tip is output and no form
        // opens.
        assertEquals(Arrays.asList("tip: 勾选的调阅数据已超过最大数2，请重新勾选"), play.last());

        // After clearing the selection, rows 1 and 2 (vouchers 1003 and 1001) are within the
        // limit.
        play.then("{\"click\":\"selectall_cancel\"}", "{\"select\":[1,2]}", "{\"click\":\"eafc_batch_view\"}");
        // The ids go in display order, together with isVoucherRelation "1".
        assertEquals("open form eafc_voucher_details (MainNewTabPage) params {\"voucherId\":[1003,1001],\"isVoucherRelation\":\"1\"}",
                play.last().get(0));
    }

    @Test
    void linksAndViewItemOpenTheFocusedVoucher() {
        // The file-code link on row 2 opens voucher 1001 alone.
        Play play = Play.on("voucher.json", OPEN, QUERY, "{\"hyperlink\":{\"field\":\"eafc_file_code_c\",\"row\":2}}");
        assertEquals("open form eafc_voucher_details (MainNewTabPage) params {\"voucherId\":[1001]}", play.last().get(0));

        // The viewitem operation on row 3 opens the modal with voucher 1002.
        play.then("{\"select\":[3]}", "{\"operation\":\"viewitem\"}");
        // Here voucherId is a single number, not a list as in the batch view.
        assertEquals("open form eafc_fr_viewitem (Modal) params {\"voucherId\":1002}", play.last().get(0));
    }

    @Test
    void viewItemShowsTheEntryLinesOfTheSelectedVoucher() {
        // Row 2 is voucher 1001. Entering the modal fills its entry rows with the summaries of its
        // two lines.
        Play play = Play.on("voucher.json", OPEN, QUERY, "{\"select\":[2]}", "{\"operation\":\"viewitem\"}", "{\"enter\":\"eafc_fr_viewitem\"}");
        assertTrue(play.last().containsAll(Arrays.asList("  value eafc_entryentity[0].eafc_summary: 报销差旅费",
                "  value eafc_entryentity[1].eafc_summary: 付现金")), play.last().toString());
    }

    @Test
    void pickerModeReturnsTheSelectedVouchersOfTheGivenOrg() {
        // Picker mode has a parent view id, selectdata "1" and arcOrgId "200". This narrows the
        // report to that org, whose first row is 1004.
        Play play = Play.on("voucher.json",
                "{\"open\":{\"form\":\"eafc_fr_voucher\",\"params\":{\"parentViewId\":\"p0\",\"selectdata\":\"1\",\"arcOrgId\":\"200\"}}}",
                QUERY, "{\"select\":[1]}", "{\"click\":\"eafc_select_ok\"}");
        // Confirming returns the selected ids to the parent and closes the report.
        assertEquals(Arrays.asList("return to parent: [1004]", "closed eafc_fr_voucher"), play.last());
    }
}
