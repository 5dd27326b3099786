/*
 * Opens the volume search, enters its embedded volume layout and then the file list, and checks
 * the menu parameter and the rows each list returns.
 */
package kd.eafc.fr.formplugin.general;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import host.Play;

class VolumeSearchFormPluginTest {

    @Test
    void volumeSearchEmbedsTheVolumeAndFileLists() {
        Play play = Play.on("lists.json", "{\"open\":\"eafc_volume_search\"}", "{\"enter\":\"eafc_volume_layout\"}");
        assertEquals("search", play.view().getFormShowParameter().getCustomParam("menu"));
        assertTrue(play.last().contains("  1 | JZ-001 | 2024年凭证第1卷 | 凭证 | 2"), play.last().toString());
        play.then("{\"back\":true}", "{\"enter\":\"eafc_cataloguefile_inh\"}");
        // This is the file list's row-count line.
        assertTrue(play.last().contains("rows: 7"), play.last().toString());
    }
}
