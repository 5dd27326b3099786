/*
 * Tests the invoice report and the embedded invoice, bank and bank statement views over
 * billreports.json, reusing BillFRReportTest.column to read the grid. The embedded views are
 * opened as children of the voucher pilot view with org, book type and period parameters, and they
 * filter by those instead of the filter panel. One step switches the default locale around a
 * single open, to check that the period range built for a month does not follow the locale's week
 * rules.
 */
package kd.eafc.fr.formplugin.report;

import static kd.eafc.fr.formplugin.report.BillFRReportTest.column;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Locale;

import org.junit.jupiter.api.Test;

import host.Play;

class InvoiceFRReportTest {
    private static final String OPEN = "{\"open\":\"eafc_fr_invoice_report\"}";

    @Test
    void listsInvoicesReachedThroughBillsOrVouchersAndNarrowsTheOrgPicker() {
        Play play = Play.on("billreports.json", OPEN, "{\"click\":\"show_otherinfo\"}");
        // With other info shown, FP-001 appears once per linked bill or voucher, while FP-002 has
        // no bill and shows a dash as its bill number.
        assertEquals(Arrays.asList("FP-001", "FP-001", "FP-002"), column(play, "serial_no"));
        assertEquals(Arrays.asList("BX-001", "BX-001", "-"), column(play, "eafc_billno_b"));
        // The F7 step lists the picker's choices, and only one org is offered.
        play.then("{\"f7\":{\"field\":\"com_eafc_org\",\"entity\":\"bos_org\"}}");
        assertEquals(Arrays.asList("picker bos_org: 总部"), play.last());
    }

    @Test
    void statusHeaderFilterAndPeriodPanelFilterNarrowTheRows() {
        Play play = Play.on("billreports.json", OPEN,
                "{\"query\":{\"head\":[{\"field\":\"eafc_mgmt_status_m\",\"op\":\"=\",\"value\":\"3\"}]}}");
        // Management status 3 keeps only FP-001's rows.
        assertEquals(Arrays.asList("FP-001", "FP-001"), column(play, "serial_no"));
        play.then("{\"query\":{\"filter\":{\"com_eafc_period\":{\"from\":\"2024-02-01\",\"to\":\"2024-02-29\"}}}}");
        // The February period range keeps only FP-002.
        assertEquals(Arrays.asList("FP-002"), column(play, "serial_no"));
    }

    @Test
    void detailLinkOpensTheAirTicketFormForType28AndTheInvoiceFormOtherwise() {
        // Row 3's invoice is type 28, so its link opens the air ticket form, whose entries and
        // passenger are then checked.
        Play play = Play.on("billreports.json", OPEN, "{\"hyperlink\":{\"field\":\"eafc_view_item_c\",\"row\":3}}",
                "{\"enter\":\"eafc_invoice_detail_air\"}");
        assertTrue(play.last().contains("  value entryentity[1].flight_num: MU5102"), play.last().toString());
        assertTrue(play.last().contains("  value passenger_name: 张三"), play.last().toString());

        // Row 1 opens the general invoice form with its goods items.
        play.then("{\"back\":true}", "{\"hyperlink\":{\"field\":\"eafc_view_item_c\",\"row\":1}}", "{\"enter\":\"eafc_invoice_detail_zzs\"}");
        assertTrue(play.last().contains("  value items[0].goods_name: 办公用品"), play.last().toString());
    }

    @Test
    void viewXbrlListsTheXbrlFilesOfTheSelectedInvoice() {
        Play play = Play.on("billreports.json", OPEN, "{\"select\":[1]}", "{\"operation\":\"viewxbrl\"}", "{\"enter\":\"eafc_xbrlfile\"}");
        // The invoice on row 1 has one XBRL file, id 51.
        assertEquals(Arrays.asList("rows: 1", "  # | name | fileid", "  1 | 发票XBRL | 51"), play.last().subList(1, 4));
    }

    @Test
    void embeddedViewsTakeTheirFiltersFromThePilotView() {
        // The pilot view is the parent; child embeds the invoice view, which hides the filter
        // panel and filters by org 100, book 701, period 2024-01 and invoice type 1.
        Play play = Play.on("billreports.json", "{\"open\":\"eafc_voucher_pilot_view\"}",
                "{\"open\":{\"form\":\"eafc_fr_invoice_view\",\"child\":true,\"params\":{\"orgId\":\"100\",\"bookTypeId\":\"701\",\"periodStr\":\"2024-01\",\"invoiceType\":\"1\"}}}",
                "{\"query\":{}}");
        assertEquals(Arrays.asList("FP-001", "FP-001"), column(play, "serial_no"));
        assertTrue(!play.view().isVisible("filtercontainerap"));

        play.then("{\"back\":true}", "{\"open\":{\"form\":\"eafc_fr_bank_view\",\"child\":true,\"params\":{\"orgId\":\"100\",\"bookTypeId\":\"701\",\"periodStr\":\"2024-02\"}}}",
                "{\"query\":{}}");
        // For February, the bank view shows only the receipt linked to voucher 0002.
        assertEquals(Arrays.asList("记0002"), column(play, "eafc_vnamenum_v"));

        play.then("{\"back\":true}", "{\"open\":{\"form\":\"eafc_fr_bank_statement_view\",\"child\":true,\"params\":{\"orgId\":\"200\",\"bookTypeId\":\"701\",\"periodStr\":\"2024-02\"}}}",
                "{\"query\":{}}");
        assertEquals(Arrays.asList(81L), column(play, "eafc_bill_fid"));
        // periodStr 2024-02 becomes the whole month, from the 1st to the 29th.
        assertEquals("[2024-02-01, 2024-02-29]", play.view().snapshot().get("filter eafc_period"));

        // in a German locale 1 January 2021 belongs to the last week of 2020
        Locale locale = Locale.getDefault();
        // The locale is restored in finally, so the assertions and later tests run with the
        // original default even if the open throws.
        Locale.setDefault(Locale.GERMANY);
        try {
            play.then("{\"back\":true}", "{\"open\":{\"form\":\"eafc_fr_bank_statement_view\",\"child\":true,\"params\":{\"orgId\":\"200\",\"bookTypeId\":\"701\",\"periodStr\":\"2021-01\"}}}");
        } finally {
            Locale.setDefault(locale);
        }
        // Even so, the range covers the calendar month.
        assertEquals("[2021-01-01, 2021-01-31]", play.view().snapshot().get("filter eafc_period"));

        play.then("{\"open\":{\"form\":\"eafc_fr_bank_statement_view\",\"params\":{\"orgId\":\"200\",\"periodStr\":\"2024-02\"}}}");
        // Opened without bookTypeId, the view sets no book type filter.
        assertTrue(!play.view().snapshot().containsKey("filter eafc_book_type.id"));
    }
}
