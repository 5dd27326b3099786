/*
 * Tests the single-file viewer eafc_fr_file_view on lists.json. The viewer finds a file by archive
 * row id, by attachment uuid or by a direct path. It then outputs the preview data with a display
 * flag, a file type and a download URL. The tests also cover the invalid inputs and the
 * unified-access global setting that changes the URL. The second test checks that a watermarked
 * copy is recorded once and reused by later opens.
 */
package kd.eafc.fr.formplugin.search;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import host.Play;
import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

class FormFRSearchBYFileFormPluginTest {
    /**
     * The prefix every preview URL starts with. The file path follows path=.
     */
    private static final String PREVIEW = "http://localhost/erp/attachment/download.do?path=";

    /**
     * Wraps the given JSON parameters in an open step for the viewer.
     */
    private static String open(String params) {
        return "{\"open\":{\"form\":\"eafc_fr_file_view\",\"params\":" + params + "}}";
    }

    @Test
    void singleFileViewShowsTheFileByArchiveIdUuidOrUrl() {
        Play play = Play.on("lists.json", open("{\"rowId\":11}"));
        // Row 11 is a PDF. It gets the showOther flag and fileType pdf.
        assertTrue(play.last().get(1).contains("\"displayFlag\":\"showOther\""), play.last().toString());
        assertTrue(play.last().get(1).contains("\"url\":\"" + PREVIEW + "arc/1001.pdf\",\"fileType\":\"pdf\""), play.last().toString());
        // uuid u13 is a PNG attachment, so it is shown with the showImage flag.
        play.then(open("{\"uuid\":\"u13\"}"));
        assertTrue(play.last().get(1).contains("\"displayFlag\":\"showImage\""), play.last().toString());
        assertTrue(play.last().get(1).contains(PREVIEW + "arc/1001-att.png"), play.last().toString());
        // A file parameter is used as the path directly.
        play.then(open("{\"file\":\"arc/1002.pdf\"}"));
        assertTrue(play.last().get(1).contains(PREVIEW + "arc/1002.pdf"), play.last().toString());
        // With no known key, or with an unknown uuid, the viewer shows the same tip.
        play.then(open("{}"));
        assertEquals("tip: 传输数据有误", play.last().get(1));
        play.then(open("{\"uuid\":\"u99\"}"));
        assertEquals("tip: 传输数据有误", play.last().get(1));

        // Saving unified_access_switch = "1" as a global parameter changes the URL built for row
        // 11. It now ends with fd-11 rather than the archive path.
        DynamicObject setting = new DynamicObject(new DynamicObjectType("eafc_global_params"));
        setting.set("eafc_configkey", "unified_access_switch");
        setting.set("eafc_configvalue", "1");
        Store.get().save(setting);
        play.then(open("{\"rowId\":11}"));
        assertTrue(play.last().get(1).contains(PREVIEW + "fd-11"), play.last().toString());
    }

    @Test
    void aWatermarkedCopyIsMadeOnceForTheViewer() {
        // Both opens pass the watermark user and remark parameters for row 11.
        String watermarked = open("{\"rowId\":11,\"PARAM_WATERMASK_USER\":1,\"PARAM_WATERMASK_REMARK\":\"审计调阅\"}");
        Play play = Play.on("lists.json", watermarked, watermarked, "{\"records\":\"eafc_water_call_record\"}");
        // The records step lists eafc_water_call_record. Only one record exists after the two
        // opens, so the copy is made once.
        assertEquals(1, play.last().size());
        String copy = JSON.parseObject(play.last().get(0).replace("record eafc_water_call_record ", "")).getString("eafc_water_fileurl");
        // The copy's path starts with eafc_water_call_record/1/ and keeps the original file name,
        // 1001.pdf.
        assertTrue(copy.startsWith("eafc_water_call_record/1/") && copy.endsWith("/1001.pdf"), copy);
        // Both opens preview the same copy, so its URL appears twice in the transcript.
        assertEquals(2, play.transcript().stream().filter(l -> l.contains(PREVIEW + copy)).count());
    }
}
