/*
 * Tests the archived-file search list eafc_fr_search_by_file on lists.json. The first test checks
 * its default order and how each hyperlinked column opens a different form. The second test
 * narrows the list by box, by usable orgs and by picker parameters. Every `open` step replaces the
 * current view, so each assertion reads the list opened last.
 */
package kd.eafc.fr.formplugin.search;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import host.Play;
import kd.bos.mvc.list.ListView;

class BillFRSearchBYFileListTest {

    private static List<Object> ids(Play play) {
        // Returns the id of every list row, in display order.
        return Arrays.asList(play.<ListView>view().getListModel().rows().stream().map(r -> r.get("id")).toArray());
    }

    @Test
    void searchListsArchivedFilesAndOpensThemByBusinessType() {
        Play play = Play.on("lists.json", "{\"open\":\"eafc_fr_search_by_file\"}");
        // Default order is by id descending: 13, 12, 11.
        assertEquals(Arrays.asList(13L, 12L, 11L), ids(play));

        // Row 3 is file 11. Its file-code link opens the voucher detail viewer for its business
        // type.
        play.then("{\"hyperlink\":{\"field\":\"eafc_file_code\",\"row\":3}}");
        assertEquals("eafc_voucher_details", play.view().shown().get(0).getFormId());
        play.then("{\"hyperlink\":{\"field\":\"eafc_file_code\",\"row\":1}}");
        // Row 1 is file 13. It opens the single-file viewer as a modal with rowId 13.
        assertEquals(Arrays.asList("open form eafc_fr_file_view (Modal, caption 查看详情) params {\"rowId\":13}"), play.last().subList(0, 1));
        // The shelf-location link, then the store_location operation, opens the store info form.
        play.then("{\"hyperlink\":{\"field\":\"eafc_shelf_location_obj_name\",\"row\":3}}", "{\"operation\":\"store_location\"}");
        assertEquals("eafc_fr_store_info", play.view().shown().get(3).getFormId());
        // The fourth shown form carries billId 11 from row 3.
        assertEquals(11L, play.view().shown().get(3).<Object>getCustomParam("billId"));
        play.then("{\"hyperlink\":{\"field\":\"eafc_archivenum\",\"row\":2}}");
        // The archive-number link of row 2 (file 12) fails with a message instead of opening a
        // form.
        assertEquals("message: 数据原因,跳转失败!", play.last().get(0));
    }

    @Test
    void boxModeAndPickerModeNarrowTheList() {
        // FileListMode with archiveBoxId 501 lists only the files in that box.
        Play play = Play.on("lists.json", "{\"open\":{\"form\":\"eafc_fr_search_by_file\",\"params\":{\"menu\":\"FileListMode\",\"archiveBoxId\":501}}}");
        assertEquals(Arrays.asList(12L, 11L), ids(play));
        // Box mode also hides the filter container and the appraise button.
        assertTrue(!play.view().isVisible("filtercontainerap") && !play.view().isVisible("eafc_appraise_but"));
        // CUS_USE_ORGS 200 and 300 leave only file 13.
        play.then("{\"open\":{\"form\":\"eafc_fr_search_by_file\",\"params\":{\"CUS_USE_ORGS\":[200,300]}}}");
        assertEquals(Arrays.asList(13L), ids(play));

        // Picker mode with orgId 100 lists 12 and 11. Selecting row 2 returns [11] to the parent
        // and closes the list.
        play.then("{\"open\":{\"form\":\"eafc_fr_search_by_file\",\"params\":{\"parentViewId\":\"p0\",\"selectdata\":\"1\",\"orgId\":\"100\"}}}",
                "{\"select\":[2]}", "{\"click\":\"eafc_select_ok\"}");
        assertEquals(Arrays.asList(12L, 11L), ids(play));
        assertTrue(play.transcript().contains("return to parent: [11]"));
        assertTrue(play.view().isClosed());

        // Adding arcOrgId 200 leaves the same rows as orgId 100 alone.
        play.then("{\"open\":{\"form\":\"eafc_fr_search_by_file\",\"params\":{\"parentViewId\":\"p0\",\"selectdata\":\"1\",\"orgId\":\"100\",\"arcOrgId\":\"200\"}}}");
        assertEquals(Arrays.asList(12L, 11L), ids(play));
    }
}
