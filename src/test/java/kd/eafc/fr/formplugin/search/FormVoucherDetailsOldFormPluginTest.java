/*
 * Drives the legacy voucher details viewer through the Play host with JSON steps and checks the
 * tree, the preview control and the output lines each step prints. The small helpers build the
 * open and tree-click steps and read the tree root. The first test runs one long sequence in which
 * each step depends on the focus, selection mode and filter left by the steps before it. The
 * second test opens three inputs that each close the viewer with a message.
 */
package kd.eafc.fr.formplugin.search;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import host.Play;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.TreeView;
import kd.bos.mvc.form.FormView;

class FormVoucherDetailsOldFormPluginTest {
    /**
     * Key of the tree control, used both to address tree clicks and to fetch the control from the
     * view.
     */
    private static final String TREE = "eafc_treeviewap";

    private static String open(String ids) {
        // The ids text goes into the JSON unquoted, so callers pass array text such as
        // "[1001,1002]".
        return "{\"open\":{\"form\":\"eafc_voucher_details_old\",\"params\":{\"voucherId\":" + ids + "}}}";
    }

    private static String click(String text) {
        // The label is spliced in without escaping, so it must not contain a double quote.
        return "{\"treeclick\":{\"control\":\"" + TREE + "\",\"text\":\"" + text + "\"}}";
    }

    private static TreeNode root(Play play) {
        // Only the first root is read; the tests expect a single root whose text carries the
        // voucher count.
        return play.view().<TreeView>getControl(TREE).roots().get(0);
    }

    private static boolean previews(Play play, String path) {
        // Looks for a custom-control data line among the last step's output that contains "path="
        // followed by the given path, so the rest of the line does not matter.
        return play.last().stream().anyMatch(l -> l.startsWith("control eafc_customcontrolap data ") && l.contains("path=" + path));
    }

    @Test
    void theOldViewerOpensPreviewsPrintsFiltersAndRunsItsOperations() {
        // Two voucher ids give a root labelled with a count of 2 and one child per voucher.
        Play play = Play.on("viewer.json", open("[1001,1002]"));
        assertEquals("凭证 (2)", root(play).getText());
        assertEquals(Arrays.asList("记-1_JZ", "记-2_JZ"), root(play).getChildren().stream().map(TreeNode::getText).collect(Collectors.toList()));
        // Opening the viewer already previews the first voucher's file and focuses its node.
        assertTrue(previews(play, "/eafc/v1001.pdf"));
        assertEquals("记-1_JZ", play.view().snapshot().get("tree " + TREE + " focus"));
        play.then(click("报销说明 【纸】"));
        assertTrue(previews(play, "/eafc/v1001-note.docx"));
        play.then(click("费用报销单_BX-002"));
        // A node whose file has no base record gives an error line instead of a preview.
        assertEquals("error: 预览文件在base表中不存在！", play.last().get(0));
        play.then("{\"operation\":\"viewvoucherdetail\"}");
        // The focus is still on the bill node from the last click, so the operation reports that
        // nothing is selected. Once a voucher node is focused, it opens a modal list filtered on
        // that voucher's id.
        assertEquals("error: 未选择数据查看，请联系管理员", play.last().get(0));
        play.then(click("记-1_JZ"), "{\"operation\":\"viewvoucherdetail\"}");
        assertEquals("open form bos_list (Modal, list of eafc_voucher_items_view where [id = 1001])", play.last().get(0));

        play.then(click("附件_扫描件 【纸】"), "{\"click\":\"eafc_bar_print\"}");
        // The actual line is passed as the assertion message so a failure shows it.
        assertTrue(play.last().get(0).startsWith("open url http://localhost/erp/tempfile/print.do?path="), play.last().get(0));
        play.then("{\"click\":\"eafc_bar_switch\"}");
        // The switch turns on multi-select, which the view snapshot reports under the "multi" key.
        assertEquals("true", play.view().snapshot().get("tree " + TREE + " multi"));

        play.then("{\"filter\":{\"control\":\"fpy_filtercontainerap\",\"values\":{\"fpy_entity_status\":\"2\"}}}");
        // Filtering on status 2 drops the 行程单 node but keeps 报销说明 【纸】; both searches go up to
        // depth 10.
        assertNull(root(play).getTreeNodeByText("行程单", 10));
        assertTrue(root(play).getTreeNodeByText("报销说明 【纸】", 10) != null);

        play.then("{\"operation\":\"exportfilezip\"}", "{\"enter\":\"eafc_view_export\"}");
        // Export from this viewer only gives a tip, printed as the second output line.
        assertEquals("tip: 请通过批量调阅界面引出文档！", play.last().get(1));
        play.then(open("[2001]"), "{\"operation\":\"viewupper\"}");
        // viewupper on voucher 2001 opens the newer details form in a new tab with voucher 2003,
        // as the data file links them.
        assertEquals("open form eafc_voucher_details (MainNewTabPage) params {\"voucherId\":[2003]}", play.last().get(0));
    }

    @Test
    void archivesWithoutDataBusinessOrFilesCloseTheOldViewer() {
        // No open step here; each loop pass opens the viewer itself.
        Play play = Play.on("viewer.json");
        List<String> messages = new ArrayList<>();
        // An empty list, voucher 1009 and voucher 1003 each close the viewer. The message is the
        // second output line, and the expected messages are, in order, data missing, voucher data
        // abnormal and no files.
        for (String ids : new String[]{"[]", "[1009]", "[1003]"}) {
            play.then(open(ids));
            messages.add(play.last().get(1));
            assertTrue(play.<FormView>view().isClosed());
        }
        assertEquals(Arrays.asList("message: 所选数据不存在", "message: 所选凭证记-9JZ数据异常，请联系管理员", "message: 所选条目记-3JZ没有文件"), messages);
    }
}
