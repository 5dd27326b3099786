/*
 * Tests the deliver list report over deliver.json: querying with panel, header and sort settings,
 * batch view of the selected rows, picker mode opened with a parent view and an org, and select
 * all followed by clear. The ids helper reads the eafc_bill_fid column of the grid in display
 * order, and every assertion compares against it.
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

class DeliverListFRReportTest {
    private static final String OPEN = "{\"open\":\"eafc_fr_deliver_list\"}";

    private static List<Object> ids(Play play) {
        ReportList grid = play.<ReportView>view().getControl("reportlistap");
        Object[] ids = grid.rows().stream().map(r -> r.get("eafc_bill_fid")).toArray();
        return Arrays.asList(ids);
    }

    @Test
    void queryKeepsArchivedRowsAndAppliesPanelHeaderAndSort() {
        Play play = Play.on("deliver.json", OPEN, "{\"query\":{}}");
        // With no filter, all three rows appear as 11, 12, 13; the first rendered row shows its
        // number, org and period, followed by blank columns.
        assertEquals(Arrays.asList(11L, 12L, 13L), ids(play));
        assertTrue(play.last().contains("  1 | YJ-001 | 总部 | 2024-01 |  | "), play.last().toString());

        // Org 100 keeps 11 and 12, and sorting by period descending puts 12 first.
        play.then("{\"query\":{\"filter\":{\"eafc_arcorg.id\":[100]},\"sort\":\"eafc_period_c desc\"}}");
        assertEquals(Arrays.asList(12L, 11L), ids(play));

        // The like pattern %003% matches only row 13's bill number.
        play.then("{\"query\":{\"head\":[{\"field\":\"eafc_billno_c\",\"op\":\"like\",\"value\":\"%003%\"}]}}");
        assertEquals(Arrays.asList(13L), ids(play));
    }

    @Test
    void batchViewOpensTheViewerWithTheSelectedIds() {
        Play play = Play.on("deliver.json", OPEN, "{\"query\":{}}", "{\"click\":\"eafc_batch_view\"}");
        assertEquals(Arrays.asList("tip: 请勾选要调阅的数据"), play.last());
        // With nothing selected, only a tip shows and no viewer opens.
        assertTrue(play.view().shown().isEmpty());

        play.then("{\"select\":[1,3]}", "{\"click\":\"eafc_batch_view\"}");
        assertEquals("eafc_voucher_details", play.view().shown().get(0).getFormId());
        // Rows 1 and 3 pass bill ids 11 and 13 to the viewer as its voucherId parameter.
        assertEquals(Arrays.asList(11L, 13L), play.view().shown().get(0).getCustomParam("voucherId"));
    }

    @Test
    void pickerModeDefaultsTheOrgAndReturnsTheSelection() {
        // selectdata 1 together with a parent view id puts the list in picker mode: the confirm
        // button shows, batch view and refresh hide, and arcOrgId 200 becomes the default org.
        Play play = Play.on("deliver.json",
                "{\"open\":{\"form\":\"eafc_fr_deliver_list\",\"params\":{\"parentViewId\":\"p0\",\"selectdata\":\"1\",\"arcOrgId\":\"200\"}}}");
        assertTrue(play.view().isVisible("eafc_select_ok"));
        assertTrue(!play.view().isVisible("eafc_batch_view") && !play.view().isVisible("refresh"));

        play.then("{\"query\":{}}", "{\"select\":[1]}", "{\"click\":\"eafc_select_ok\"}");
        // The default org 200 leaves only row 13, which is then returned to the parent.
        assertEquals(Arrays.asList(13L), ids(play));
        assertTrue(play.transcript().contains("return to parent: [13]"));
        assertTrue(play.view().isClosed());
    }

    @Test
    void selectAllThenClear() {
        Play play = Play.on("deliver.json", OPEN, "{\"query\":{}}", "{\"click\":\"selectall\"}");
        ReportList grid = play.<ReportView>view().getControl("reportlistap");
        // Selected rows are numbered from 1, so select all marks 1 to 3.
        assertTrue(Arrays.equals(new int[]{1, 2, 3}, grid.getEntryState().getSelectedRows()));
        play.then("{\"click\":\"selectall_cancel\"}");
        assertEquals(0, grid.getEntryState().getSelectedRows().length);
    }
}
