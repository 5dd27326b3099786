/*
 * Drives the archived voucher retrieval list: row order, the printed rows, opening selected
 * vouchers, zip download, picker mode and the selection cap. Button clicks act on the current
 * selection, and what opens depends on a global parameter that the first test saves partway
 * through. Forms opened from the list pile up in the view's shown list, so later assertions read
 * later indexes.
 */
package kd.eafc.fr.formplugin.voucher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.junit.jupiter.api.Test;

import host.Play;
import host.Store;
import host.Values;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.list.ListView;

class VoucherRetrievalListPluginTest {
    private static final String OPEN = "{\"open\":\"eafc_voucher_retrieval\"}";

    private static List<Object> ids(Play play) {
        // Collects the id of every list model row in display order.
        return Arrays.asList(play.<ListView>view().getListModel().rows().stream().map(r -> r.get("id")).toArray());
    }

    @Test
    void listShowsArchivedVouchersInOrderAndOpensTheSelectedOnes() {
        Play play = Play.on("voucher.json", OPEN);
        // The four archived vouchers are listed in this order.
        assertEquals(Arrays.asList(1003L, 1001L, 1002L, 1004L), ids(play));
        // The fifth output line prints row 1 as index, org, period, type and number.
        assertEquals("  1 | 总部 | 2024-02 | 收 | 0001", play.last().get(4));

        play.then("{\"click\":\"eafc_baritemap2\"}");
        // After the second button, row 2 is printed with two more columns.
        assertEquals("  2 | 总部 | 2024-01 | 记 | 0001 | PZ-2024-0001 | S1", play.last().get(3));

        // Select indexes start at 1 here: rows 2 and 3 are 1001 and 1002, and the hyperlink on row
        // 1 is 1003.
        play.then("{\"select\":[2,3]}", "{\"click\":\"eafc_baritemap\"}", "{\"hyperlink\":{\"field\":\"eafc_vouchernum\",\"row\":1}}");
        // The button opens all selected vouchers in one form and passes their ids as strings.
        assertEquals(Arrays.asList("1001", "1002"), play.view().shown().get(0).getCustomParam("voucherId"));
        assertEquals(Arrays.asList("1003"), play.view().shown().get(1).getCustomParam("voucherId"));
        assertEquals("eafc_voucher_details", play.view().shown().get(1).getFormId());

        // With unified_access_switch saved as "1", the same button opens the unified view form
        // instead of the details form.
        DynamicObject setting = new DynamicObject(new kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType("eafc_global_params"));
        setting.set("eafc_configkey", "unified_access_switch");
        setting.set("eafc_configvalue", "1");
        Store.get().save(setting);
        play.then("{\"click\":\"eafc_baritemap\"}");
        // Index 2 is the third form shown since the list opened.
        assertEquals("eafc_voucher_view", play.view().shown().get(2).getFormId());
    }

    @Test
    void downloadFromTheListZipsTheSelectedVouchers() {
        Play play = Play.on("voucher.json", OPEN, "{\"select\":[2,3]}", "{\"click\":\"eafc_output_file\"}");
        // The download button only creates a task and reports success; the zip is read from the
        // downloads step.
        assertTrue(play.last().contains("success: 下载任务创建成功，用户可进入档案管理-下载管理下可查看"), play.last().toString());
        List<String> zip = play.then("{\"downloads\":true}").last();
        assertTrue(zip.get(0).startsWith("download record task"), zip.toString());
        // The record reaches status 2 at 100%.
        assertTrue(zip.get(0).contains("status 2 文件已生成 100%"), zip.get(0));
        // Each PDF is named from the type, org, voucher bill number and the S value, and is read
        // here as the last path segment.
        assertEquals(Arrays.asList("凭证_总部_PZ-2024-0001_S1.pdf", "凭证_总部_PZ-2024-0002_S2.pdf"),
                zip.stream().filter(l -> l.endsWith(".pdf")).map(l -> l.substring(l.lastIndexOf('/') + 1)).collect(Collectors.toList()));
    }

    @Test
    void pickerModeKeepsTheOrgAndReturnsTheSelection() {
        // Opening with parentViewId, selectdata and orgId puts the list in picker mode, which
        // lists only three rows (1004 is gone). It shows the confirm button and hides the open
        // button.
        Play play = Play.on("voucher.json",
                "{\"open\":{\"form\":\"eafc_voucher_retrieval\",\"params\":{\"parentViewId\":\"p0\",\"selectdata\":\"1\",\"orgId\":\"100\"}}}");
        assertEquals(Arrays.asList(1003L, 1001L, 1002L), ids(play));
        assertTrue(play.view().isVisible("eafc_select_ok") && !play.view().isVisible("eafc_baritemap"));

        // without billstatus 3 the voucher link is left to the list, which opens the record itself
        play.then("{\"hyperlink\":{\"field\":\"eafc_vouchernum\",\"row\":2}}");
        assertEquals("eafc_voucher", play.view().shown().get(0).getFormId());

        // Row 2 is 1001; confirming returns its id to the parent and closes the list.
        play.then("{\"select\":[2]}", "{\"click\":\"eafc_select_ok\"}");
        assertTrue(play.transcript().contains("return to parent: [1001]"));
        assertTrue(play.view().isClosed());
    }

    @Test
    void moreThanOneHundredSelectedVouchersAreNotOpened() {
        Play play = Play.on("voucher.json");
        // 98 copies of voucher 1001 with ids 5000 to 5097 bring the store to 102 vouchers, enough
        // to select rows 1 to 101.
        DynamicObject voucher = Store.get().find("eafc_voucher", 1001L);
        for (int i = 0; i < 98; i++) {
            DynamicObject copy = Values.copy(voucher);
            copy.set("id", 5000L + i);
            Store.get().save(copy);
        }
        play.then(OPEN, "{\"select\":" + IntStream.rangeClosed(1, 101).boxed().collect(Collectors.toList()) + "}",
                "{\"click\":\"eafc_baritemap\"}");
        // The open click prints only this tip and shows no form.
        assertEquals(Arrays.asList("tip: 一次勾选不能超过10条数据"), play.last());
        assertTrue(play.view().shown().isEmpty());
    }
}
