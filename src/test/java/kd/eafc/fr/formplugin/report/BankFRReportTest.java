/*
 * Tests the bank receipt search over billreports.json: how the voucher toggle repeats rows, how
 * period filters and sorting narrow and order them, and the checks viewxbrl makes before it opens
 * the XBRL file list.
 */
package kd.eafc.fr.formplugin.report;

import static kd.eafc.fr.formplugin.report.BillFRReportTest.column;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import host.Play;

class BankFRReportTest {
    @Test
    void listsArchivedReceiptsWithTheirVouchers() {
        Play play = Play.on("billreports.json", "{\"open\":\"eafc_bank_search\"}", "{\"click\":\"eafc_show_otherinfo\"}");
        // With vouchers shown, receipt 41 appears once for each of its two vouchers, and 42, which
        // has none, appears once with a null voucher number.
        assertEquals(Arrays.asList(41L, 41L, 42L), column(play, "eafc_bank_fid"));
        assertEquals(Arrays.asList("记0001", "记0002", null), column(play, "eafc_vnamenum_v"));
        play.then("{\"query\":{\"filter\":{\"eafc_period\":{\"from\":\"2024-02-01\",\"to\":\"2024-02-29\"}}}}");
        assertEquals(Arrays.asList("GD-02"), column(play, "eafc_archivenum"));
        // A single date matches the same rows as the whole February range.
        play.then("{\"query\":{\"filter\":{\"eafc_period\":\"2024-02-29\"}}}");
        assertEquals(Arrays.asList("GD-02"), column(play, "eafc_archivenum"));
        play.then("{\"query\":{\"sort\":\"eafc_org_c asc\"}}");
        assertEquals(Arrays.asList(42L, 41L, 41L), column(play, "eafc_bank_fid"));
        // noshowvoucher removes the per-voucher rows, so each receipt appears once.
        play.then("{\"operation\":\"noshowvoucher\"}", "{\"query\":{}}");
        assertEquals(Arrays.asList(41L, 42L), column(play, "eafc_bank_fid"));
    }

    @Test
    void viewXbrlNeedsOneRowWithAFile() {
        Play play = Play.on("billreports.json", "{\"open\":\"eafc_bank_search\"}", "{\"operation\":\"viewxbrl\"}");
        // viewxbrl checks in turn: no selection, more than one row, a row without a file, and then
        // a row whose file 42 opens a list filtered by that fileid.
        assertEquals(Arrays.asList("tip: 请选择行"), play.last());
        play.then("{\"select\":[1,3]}", "{\"operation\":\"viewxbrl\"}");
        assertEquals(Arrays.asList("tip: 请选择一条数据！"), play.last());
        play.then("{\"select\":[1]}", "{\"operation\":\"viewxbrl\"}");
        assertEquals(Arrays.asList("tip: xbrl文件不存在"), play.last());
        play.then("{\"select\":[3]}", "{\"operation\":\"viewxbrl\"}");
        assertEquals("open form bos_list (Modal, list of eafc_xbrlfile where [fileid = 42], callback null)", play.last().get(0));
        play.then("{\"enter\":\"eafc_xbrlfile\"}");
        assertEquals(Arrays.asList("rows: 1", "  # | name | fileid", "  1 | 回单XBRL | 42"), play.last().subList(1, 4));
    }
}
