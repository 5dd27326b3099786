/*
 * Tests removing files from an archive box through the file store list eafc_fr_file_store_list,
 * opened as a child of the box page eafc_voucher_soft_box. After a confirmation, removal clears
 * the box fields on each selected file and recounts the box. When it empties the box, it deletes
 * the box and closes the parent page. The tests also show that a failure there undoes every
 * change. Removal is refused with a tip when nothing is selected, or when a file or the box is out
 * of store or the box is shelved.
 */
package kd.eafc.fr.formplugin.search;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import host.Play;
import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.form.FormView;

class BillFRSearchFileStoreListTest {
    /**
     * Opening the box page first gives the child list a parent view to update or close.
     */
    private static final String PARENT = "{\"open\":\"eafc_voucher_soft_box\"}";

    /**
     * Builds the step that opens the list as a child, in FileListMode, for the given box id.
     */
    private static String files(long boxId) {
        return "{\"open\":{\"form\":\"eafc_fr_file_store_list\",\"child\":true,\"params\":{\"menu\":\"FileListMode\",\"archiveBoxId\":" + boxId + "}}}";
    }

    @Test
    void removingSomeFilesRecountsTheBox() {
        // Removing row 2 (file 11) asks for confirmation first.
        Play play = Play.on("lists.json", PARENT, files(501), "{\"select\":[2]}", "{\"click\":\"eafc_apart_file\"}");
        assertEquals("confirm: 此操作会将文件移出盒子,确定要执行吗？", play.last().get(0));
        play.then("{\"confirm\":\"Yes\"}");
        assertEquals("success: 操作成功", play.last().get(0));
        DynamicObject file = Store.get().find("eafc_base_bill", 11L);
        // Once the user confirms, file 11 is unbound: box 0, empty box number, box status "1" and
        // serial 0.
        assertEquals(Arrays.asList(0L, "", "1", 0L), Arrays.asList(file.get("eafc_box"), file.get("eafc_box_no"), file.get("eafc_box_status"), file.get("fpy_box_serial")));
        // Box 501 goes from two files to one, both in the store and on the still-open parent form.
        assertEquals(1L, Store.get().find("eafc_voucher_soft_box", 501L).getLong("eafc_billcount"));
        assertEquals(1L, ((FormView) play.view().getParentView()).getModel().getValue("eafc_billcount"));
        // The list refreshes to the one file left in the box.
        assertEquals(1, play.<kd.bos.mvc.list.ListView>view().getListModel().rows().size());
    }

    @Test
    void removingAllFilesDeletesTheBoxInOneTransaction() {
        // Removing both files empties box 501, so the box record is deleted.
        Play play = Play.on("lists.json", PARENT, files(501), "{\"select\":[1,2]}", "{\"click\":\"eafc_apart_file\"}", "{\"confirm\":\"Yes\"}");
        assertNull(Store.get().find("eafc_voucher_soft_box", 501L));
        assertEquals(0L, Store.get().find("eafc_base_bill", 12L).getLong("eafc_box"));
        // Deleting the box also closes its parent page.
        assertTrue(((FormView) play.view().getParentView()).isClosed());

        // without the box's page the close fails, and nothing stays changed
        play = Play.on("lists.json", files(501), "{\"select\":[1,2]}", "{\"click\":\"eafc_apart_file\"}", "{\"confirm\":\"Yes\"}");
        assertTrue(play.last().get(0).startsWith("error: 解绑盒号失败,"), play.last().toString());
        // The box number and file 12's box id are unchanged, so the box deletion and the unbinding
        // were rolled back together.
        assertEquals("HZ-001", Store.get().find("eafc_voucher_soft_box", 501L).getString("eafc_box_num"));
        assertEquals(501L, Store.get().find("eafc_base_bill", 12L).getLong("eafc_box"));
    }

    @Test
    void removalIsRefusedForUnselectedOrOutOfStoreFilesAndBoxes() {
        // Confirming with no row selected is refused before any confirmation.
        Play play = Play.on("lists.json", PARENT, files(501), "{\"click\":\"eafc_apart_file\"}");
        assertEquals("tip: 请选择一条数据!", play.last().get(0));
        // In box 504 a file is out of store. In box 502 the box itself is out of store. In box 503
        // the box is shelved. Each case gets its own tip.
        play.then(files(504), "{\"select\":[1]}", "{\"click\":\"eafc_apart_file\"}");
        assertEquals("tip: 存在文件已出库，不允许拆件", play.last().get(0));
        play.then(files(502), "{\"select\":[1]}", "{\"click\":\"eafc_apart_file\"}");
        assertEquals("tip: 该盒子已出库，不允许拆件", play.last().get(0));
        play.then(files(503), "{\"select\":[1]}", "{\"click\":\"eafc_apart_file\"}");
        assertEquals("tip: 该盒子已上架，不允许拆件", play.last().get(0));
    }
}
