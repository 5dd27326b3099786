/*
 * Tests the export dialog eafc_view_export, reached from the voucher detail viewer's exportfilezip
 * operation. The viewer opens the dialog with the type of its tree root. From that type the dialog
 * picks its default radio option and which radio fields it shows. Confirming the dialog returns
 * success to the viewer, which reports that the download task was created. The second test covers
 * the cases that stop before any job is written: no type, nothing checked, a checked root missing
 * from the cached tree, and a checked node without checked files.
 */
package kd.eafc.fr.formplugin.search;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import host.Play;
import kd.bos.mvc.form.FormView;

class FormViewExportFormPluginTest {
    /**
     * EXPORT runs the viewer's export operation.
     */
    private static final String EXPORT = "{\"operation\":\"exportfilezip\"}";
    /**
     * ENTER moves the play into the dialog the export opened.
     */
    private static final String ENTER = "{\"enter\":\"eafc_view_export\"}";

    private static String open(String ids) {
        return "{\"open\":{\"form\":\"eafc_voucher_details\",\"params\":{\"voucherId\":" + ids + "}}}";
    }

    /**
     * Builds a tree-check step for a node text, with an explicit checked flag.
     */
    private static String check(String text, boolean checked) {
        return "{\"treecheck\":{\"control\":\"eafc_treeviewap\",\"text\":\"" + text + "\",\"checked\":" + checked + "}}";
    }

    @Test
    void theDialogOffersTheTypesOfTheRootAndDispatchesTheExport() {
        // The switch turns on checkboxes so that a file can be checked before exporting.
        Play play = Play.on("viewer.json", open("[1001]"), "{\"click\":\"eafc_bar_switch\"}", check("行程单", true), EXPORT);
        // A voucher root sends type PZ, and the dialog reports back through the showExportMessage
        // callback.
        assertEquals("open form eafc_view_export (Modal, callback showExportMessage) params {\"type\":\"PZ\"}", play.last().get(0));
        play.then(ENTER);
        FormView dialog = play.view();
        // For voucher 1001 the radio group defaults to "1", and radiofield2 and radiofield3 are
        // hidden.
        assertEquals("1", dialog.getModel().getValue("eafc_radiogroupfield"));
        assertFalse(dialog.isVisible("eafc_radiofield2") || dialog.isVisible("eafc_radiofield3"));
        play.then("{\"operation\":\"export\"}");
        // The dialog returns success to the viewer and closes, and the viewer then shows the
        // download message.
        assertEquals(Arrays.asList("return to parent: success", "closed eafc_view_export", "success: 下载任务创建成功，用户可进入档案管理-下载管理下可查看"),
                play.last().subList(2, 5));

        // The root for vouchers 2001 and 2002 defaults to "3" and hides the first two radio fields
        // instead.
        play.then(open("[2001,2002]"), EXPORT, ENTER);
        assertEquals("3", play.view().getModel().getValue("eafc_radiogroupfield"));
        assertFalse(play.<FormView>view().isVisible("eafc_radiofield") || play.<FormView>view().isVisible("eafc_radiofield1"));
    }

    @Test
    void theDialogStopsWithoutTypeOrCheckedFiles() {
        // Opening the dialog directly, with no type, is refused with a tip.
        Play play = Play.on("viewer.json", "{\"open\":\"eafc_view_export\"}");
        assertEquals("tip: 请通过批量调阅界面引出文档！", play.last().get(1));

        // With nothing checked, export shows a message and the dialog closes.
        play.then(open("[1001]"), EXPORT, ENTER, "{\"operation\":\"export\"}");
        assertEquals(Arrays.asList("message: 没有选择要导出的数据，请先勾选要导出的文件!", "closed eafc_view_export"), play.last());
        // 过滤后没有节点，勾选的新根节点不在缓存的树里
        play.then(open("[1001]"), "{\"filter\":{\"control\":\"fpy_filtercontainerap\",\"fast\":\"没有\"}}", "{\"click\":\"eafc_bar_switch\"}",
                check("记账凭证 (1)", true), EXPORT, ENTER, "{\"operation\":\"export\"}");
        assertEquals(Arrays.asList("message: 没有选择要导出的数据，请先勾选要导出的文件!", "closed eafc_view_export"), play.last());
        // Checking 凭证-附件 (1) but unchecking its only file 报销说明 leaves a node with no files. The
        // tip names that node, and the dialog stays open.
        play.then(open("[1001]"), "{\"click\":\"eafc_bar_switch\"}", check("凭证-附件 (1)", true), check("报销说明", false), EXPORT, ENTER, "{\"operation\":\"export\"}");
        assertEquals(Arrays.asList("tip: 凭证-附件 (1)没有勾选要导出的文件!"), play.last());
        // No case in this test writes a job line, so none of them dispatched an export.
        assertTrue(play.transcript().stream().noneMatch(l -> l.startsWith("job ")));
    }
}
