package kd.eafc.fr.formplugin.search;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import host.Host;
import host.Play;
import host.Store;
import host.Values;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

class FormFRSearchBYFileFormPluginTest {
    private static final String PREVIEW = "http://localhost/erp/attachment/download.do?path=";

    private static String open(String params) {
        return "{\"open\":{\"form\":\"eafc_fr_file_view\",\"params\":" + params + "}}";
    }

    @Test
    void singleFileViewShowsTheFileByArchiveIdUuidOrUrl() {
        Play play = Play.on("lists.json", open("{\"rowId\":11}"));
        assertTrue(play.last().get(1).contains("\"displayFlag\":\"showOther\""), play.last().toString());
        assertTrue(play.last().get(1).contains("\"url\":\"" + PREVIEW + "arc/1001.pdf\",\"fileType\":\"pdf\""), play.last().toString());
        play.then(open("{\"uuid\":\"u13\"}"));
        assertTrue(play.last().get(1).contains("\"displayFlag\":\"showImage\""), play.last().toString());
        assertTrue(play.last().get(1).contains(PREVIEW + "arc/1001-att.png"), play.last().toString());
        play.then(open("{\"file\":\"arc/1002.pdf\"}"));
        assertTrue(play.last().get(1).contains(PREVIEW + "arc/1002.pdf"), play.last().toString());
        play.then(open("{}"));
        assertEquals("tip: 传输数据有误", play.last().get(1));

        DynamicObject setting = new DynamicObject(new DynamicObjectType("eafc_global_params"));
        setting.set("eafc_configkey", "unified_access_switch");
        setting.set("eafc_configvalue", "1");
        Store.get().save(setting);
        play.then(open("{\"rowId\":11}"));
        assertTrue(play.last().get(1).contains(PREVIEW + "fd-11"), play.last().toString());
    }

    @Test
    void aWatermarkedCopyIsMadeOnceForTheViewer() {
        Play.on("lists.json");
        for (int i = 0; i < 2; i++) {
            Host.open("eafc_fr_file_view", Values.map("rowId", 11L, "PARAM_WATERMASK_USER", 1L, "PARAM_WATERMASK_REMARK", "审计调阅"));
        }
        List<DynamicObject> records = Store.get().rows("eafc_water_call_record");
        assertEquals(1, records.size());
        String copy = records.get(0).getString("eafc_water_fileurl");
        assertTrue(copy.startsWith("eafc_water_call_record/1/") && copy.endsWith("/1001.pdf"), copy);
        List<String> t = Host.transcript();
        assertTrue(t.get(t.size() - 1).contains(PREVIEW + copy), t.toString());
    }
}
