/*
 * Opens the store info forms with a bill or volume id and reads field values back from the view
 * snapshot. Snapshot keys are "value" plus the field path, with entry rows numbered from 0. The
 * tests cover a bill's box, shelf, store and related files; the tip and empty entries when a bill
 * has no box; the by-item mode when there are no category schemes; and a volume's box.
 */
package kd.eafc.fr.formplugin.report;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.Test;

import host.Play;

class FrStoreInfoFormPluginTest {

    @Test
    void storeInfoShowsTheBoxShelfStoreAndRelatedFiles() {
        Play play = Play.on("lists.json", "{\"open\":{\"form\":\"eafc_fr_store_info\",\"params\":{\"billId\":11}}}");
        // Bill 11 is managed by volume, while its related file DY-2024-001 is managed by item.
        Map<String, String> shown = play.view().snapshot();
        assertEquals("按卷管理", shown.get("value eafc_manage_mode"));
        assertEquals("一号库房", shown.get("value main_entryentity[0].eafc_store_name"));
        assertEquals("A区1架", shown.get("value main_entryentity[0].eafc_shelf_location_obj"));
        assertEquals("DY-2024-001", shown.get("value related_entryentity[0].relation_file_code"));
        assertEquals("按件管理", shown.get("value related_entryentity[0].relation_manage_mode"));

        // Opening bill 13 in the same run replaces the view; with no box, only a tip shows and
        // none of the entry rows are filled.
        play.then("{\"open\":{\"form\":\"eafc_fr_store_info\",\"params\":{\"billId\":13}}}");
        assertTrue(play.last().contains("tip: 盒子信息不存在"));
        assertTrue(play.view().snapshot().keySet().stream().noneMatch(k -> k.contains("entryentity")));
    }

    @Test
    void withoutCategorySchemesTheManageModeIsByItem() {
        Play play = Play.on("viewer.json", "{\"open\":{\"form\":\"eafc_fr_store_info\",\"params\":{\"billId\":1001}}}");
        assertEquals("按件管理", play.view().snapshot().get("value eafc_manage_mode"));
    }

    @Test
    void volumeStoreInfoShowsTheVolumeBox() {
        // Here the id is a volume's, and the box comes from that volume.
        Play play = Play.on("lists.json", "{\"open\":{\"form\":\"eafc_fr_store_volume_info\",\"params\":{\"volumeId\":901}}}");
        Map<String, String> shown = play.view().snapshot();
        assertEquals("JZ-001", shown.get("value eafc_eafc_volume"));
        assertEquals("按卷管理", shown.get("value eafc_manage_mode"));
        assertEquals("HZ-001", shown.get("value main_entryentity[0].eafc_box_no"));
        assertEquals("一号库房", shown.get("value main_entryentity[0].eafc_store_name"));
    }
}
