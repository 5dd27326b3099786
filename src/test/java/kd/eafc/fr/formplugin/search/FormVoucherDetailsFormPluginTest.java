/*
 * Tests the voucher detail viewer eafc_voucher_details on viewer.json by replaying tree clicks,
 * checks, searches, filters and operations through Play. On open, the viewer builds a tree in the
 * eafc_treeviewap control: a root with a count, then voucher covers, their file categories, bills
 * and upstream bills, and their attachments, invoices and receipts. It previews the first file in
 * eafc_customcontrolap and fills the info panel. Clicking a node or moving to the previous or next
 * one previews that node's file. Filters prune the tree, and the viewer keeps the root node in the
 * page cache for exporting. The helpers below build the JSON steps and read the tree, the model
 * and the last output.
 */
package kd.eafc.fr.formplugin.search;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.stream.Collectors;
import java.util.zip.GZIPOutputStream;

import org.junit.jupiter.api.Test;

import host.Play;
import host.Store;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IPageCache;
import kd.bos.form.control.TreeView;
import kd.bos.mvc.form.FormView;
import kd.eafc.common.constant.custom.cache.CacheTypeConstant;
import kd.eafc.common.enumz.CacheDbEnum;
import kd.eafc.common.util.CacheHelper;
import kd.eafc.fr.dto.VoucherTreeNodeDto;
import kd.eafc.fr.task.VoucherViewExportTaskTest;

class FormVoucherDetailsFormPluginTest {
    /**
     * DATA is the data file. TREE is the tree control id that every tree step targets.
     */
    private static final String DATA = "viewer.json";
    private static final String TREE = "eafc_treeviewap";

    private static String open(String params) {
        return "{\"open\":{\"form\":\"eafc_voucher_details\",\"params\":" + params + "}}";
    }

    /**
     * Builds a tree-click step that finds its node by its visible text.
     */
    private static String click(String text) {
        return "{\"treeclick\":{\"control\":\"" + TREE + "\",\"text\":\"" + text + "\"}}";
    }

    /**
     * Builds the imageIndex custom event for prev or next. The JSON args are passed as an escaped
     * string inside the step JSON.
     */
    private static String nav(String type) {
        return "{\"custom\":{\"control\":\"eafc_customcontrolap\",\"event\":\"imageIndex\",\"args\":\"{\\\"type\\\":\\\"" + type + "\\\"}\"}}";
    }

    /**
     * Returns the first root node, or null when filtering has left the tree empty.
     */
    private static TreeNode root(Play play) {
        List<TreeNode> roots = play.view().<TreeView>getControl(TREE).roots();
        return roots.isEmpty() ? null : roots.get(0);
    }

    /**
     * Searches down from the root for a node by text, up to depth 10.
     */
    private static TreeNode node(Play play, String text) {
        return root(play).getTreeNodeByText(text, 10);
    }

    private static List<String> texts(List<TreeNode> nodes) {
        return nodes.stream().map(TreeNode::getText).collect(Collectors.toList());
    }

    /**
     * Returns the model value as text, or null when the field is unset.
     */
    private static String value(Play play, String field) {
        Object v = play.view().getModel().getValue(field);
        return v == null ? null : v.toString();
    }

    /**
     * True when any line output by the last step starts with the prefix.
     */
    private static boolean said(Play play, String prefix) {
        return play.last().stream().anyMatch(l -> l.startsWith(prefix));
    }

    @Test
    void openBuildsTheTreePreviewsTheFirstFileAndFillsThePanel() {
        // Two vouchers give the root the count (2) and one cover node per voucher.
        Play play = Play.on(DATA, open("{\"voucherId\":[1001,1002]}"));
        TreeNode root = root(play);
        assertEquals("记账凭证 (2)", root.getText());
        assertEquals(Arrays.asList("记-1 封面", "记-2 封面"), texts(root.getChildren()));
        TreeNode cover = root.getChildren().get(0);
        // Each cover lists six categories. Five show a file count, and the contract category shows
        // none.
        assertEquals(Arrays.asList("凭证-单据 (3)", "凭证-回单 (1)", "凭证-发票 (1)", "凭证-附件 (1)", "凭证-影像 (1)", "凭证-合同"),
                texts(cover.getChildren()));
        // 单据挂在【凭证-单据】下，父节点也是它；上游单据 申请单-1 与单据并列
        TreeNode bills = cover.getChildren().get(0);
        // The upstream application 申请单-1 sits beside the two expense bills.
        assertEquals(Arrays.asList("报销单-1", "报销单-2", "申请单-1"), texts(bills.getChildren()));
        // Each bill's parent id is the bills category node.
        assertTrue(bills.getChildren().stream().allMatch(b -> bills.getId().equals(b.getParentid())));
        // The first bill has its own attachment, invoice and receipt categories.
        assertEquals(Arrays.asList("单据-附件 (1)", "单据-发票 (1)", "单据-回单 (1)"), texts(bills.getChildren().get(0).getChildren()));
        // Opening previews voucher 1001's first file in the custom control.
        assertTrue(said(play, "control eafc_customcontrolap data ") && play.last().stream().anyMatch(l -> l.contains("path=/eafc/v1001.pdf")));
        // The panel shows the first voucher's number and book type.
        assertEquals("0001", value(play, "eafc_eafc_voucher_no"));
        assertEquals("主账簿", value(play, "eafc_eafc_book_type"));
        // Opening also writes voucher 1001's action log to the transcript, with executor, time,
        // source, description and basis.
        assertTrue(play.transcript().contains("  归档 | 执行人：张三 [行为时间：2024-03-05 10:00:00, 行为来源：归档任务, 行为描述：凭证归档, 行为依据：归档规则] (finish, default)"));
        // From the opened state, next lands on the first category, just as next does from the
        // cover at 524.
        play.then(nav("next"));
        assertEquals("凭证-单据 (3)", focus(play));
        // 按附件标识排序时，没有标识的附件排在最前
        play.then(open("{\"voucherId\":[1011]}"));
        assertEquals(Arrays.asList(null, "说明1", "说明2"), texts(node(play, "凭证-附件 (3)").getChildren()));

        // An id with no voucher gives a message and closes the viewer.
        play.then(open("{\"voucherId\":[9999]}"));
        assertEquals(Arrays.asList("message: 所选数据不存在", "closed eafc_voucher_details"), play.last().subList(1, 3));
        // Voucher 1003 has no main file, so the message names it and the viewer closes.
        play.then(open("{\"voucherId\":[1003]}"));
        assertEquals("message: 所选条目：记-3JZ没有主文件，无法进行调阅", play.last().get(1));
        assertTrue(play.<FormView>view().isClosed());
    }

    @Test
    void severalReceiptsOrInvoicesEachKeepTheirOwnNodeData() {
        // Receipts 4001 and 4002 become two root children. Each keeps its own parsed node data: pk
        // id, entity status "1" or "2", and type "10".
        Play play = Play.on(DATA, open("{\"voucherId\":[4001,4002]}"));
        List<VoucherTreeNodeDto> data = root(play).getChildren().stream().map(n -> VoucherTreeNodeDto.parse(n.getData())).collect(Collectors.toList());
        assertEquals(Arrays.asList("4001", "4002"), data.stream().map(d -> d.getPkId().toString()).collect(Collectors.toList()));
        assertEquals(Arrays.asList("1", "2"), data.stream().map(VoucherTreeNodeDto::getEntityStatus).collect(Collectors.toList()));
        assertTrue(root(play).getChildren().stream().allMatch(n -> "10".equals(n.getType())));

        // sourceType "3" lists invoices under a 发票 root.
        play.then(open("{\"voucherId\":[3003,3001],\"sourceType\":\"3\"}"));
        assertEquals("发票 (2)", root(play).getText());
        List<TreeNode> invoices = root(play).getChildren();
        // The first invoice carries the sign list ["91"] and the second none, so node data is not
        // shared between nodes.
        assertEquals(Arrays.asList("91"), VoucherTreeNodeDto.parse(invoices.get(0).getData()).getSign());
        assertNull(VoucherTreeNodeDto.parse(invoices.get(1).getData()).getSign());
    }

    @Test
    void cachedLinkOpensItsIdsAndAnExpiredOneIsCancelled() {
        Play play = Play.on(DATA);
        // Stores a detail-view link under the cache key prefix plus "_abc". It holds business type
        // 99 and bill id 3003, and lives for 60 seconds.
        CacheHelper.put(CacheDbEnum.EAFC, CacheTypeConstant.CACHE_DETAIL_VIEW_LOGIN_WATCH_KEY + "_abc",
                "{\"businessType\":\"99\",\"billIds\":[\"3003\"]}", 60);
        // Opening with eafcdetailviewId abc reads those ids from the cache.
        play.then(open("{\"eafcdetailviewId\":\"abc\"}"));
        assertEquals("发票 (1)", root(play).getText());
        // Business type 99 leads to sourceType "3" on the show parameters.
        assertEquals("3", play.view().getFormShowParameter().getCustomParam("sourceType"));

        // An id with no cache entry cancels the open with an expired-parameter message.
        play.then(open("{\"eafcdetailviewId\":\"gone\"}"));
        assertEquals("open cancelled: 当前入参已过期", play.last().get(1));
    }

    @Test
    void clickingNodesPreviewsTheirFilesAndTheNavigationStopsAtTheEdges() {
        // Clicking bill 报销单-1 previews its file b2001.pdf.
        Play play = Play.on(DATA, open("{\"voucherId\":[1001]}"), click("报销单-1"));
        assertTrue(play.last().stream().anyMatch(l -> l.contains("path=/eafc/b2001.pdf")));
        // The label shows its upstream bill, and the panel shows its number and upstream id 2003.
        assertTrue(play.last().contains("label eafc_labelap6: 申请单-1"));
        assertEquals("BX-001", value(play, "eafc_eafc_bill_number"));
        assertEquals("2003", value(play, "eafc_upper_fid"));

        // Clicking an invoice fills entry row 0 with the masked buyer tax number and the total,
        // and shows its label field.
        play.then(click("电子普通发票_00000001"));
        assertEquals("913***********789X", play.view().getModel().getValue("eafc_buyer_tax_no", 0));
        assertEquals("106.00", play.view().getModel().getValue("eafc_total_amount", 0));
        assertTrue(play.<FormView>view().isVisible("eafc_eafc_entryentity[0].fpy_labelap_26"));
        // Clicking a receipt fills the trade id in entry row 0.
        play.then(click("回单-2"));
        assertEquals("T-2", play.view().getModel().getValue("eafc_eafc_tradeid", 0));

        // A category node has no file, so the click only moves the focus.
        play.then(click("凭证-附件 (1)"));
        assertEquals(Arrays.asList("  tree eafc_treeviewap focus: 凭证-附件 (1)"), play.last());

        // prev from the cover moves to the root, and prev from the root stops with 已经到顶.
        play.then(click("记-1 封面"), nav("prev"));
        assertEquals("记账凭证 (1)", focus(play));
        play.then(nav("prev"));
        assertTrue(play.last().contains("success: 已经到顶"));
        // next twice from the root reaches the bills category.
        play.then(nav("next"), nav("next"));
        assertEquals("凭证-单据 (3)", focus(play));
        // The contract under the contract category is the last node, so next stops with 已经到底.
        play.then(click("采购合同-HT-001"));
        assertEquals("HT-001", value(play, "eafc_eafc_bill_number"));
        play.then(nav("next"));
        assertTrue(play.last().contains("success: 已经到底"));
    }

    /**
     * Returns the text of the tree's focused node.
     */
    private static String focus(Play play) {
        TreeView tree = play.view().getControl(TREE);
        return tree.find(tree.getTreeState().getFocusNodeId()).getText();
    }

    /**
     * Builds a filter step for fpy_filtercontainerap from a raw JSON fragment.
     */
    private static String filter(String values) {
        return "{\"filter\":{\"control\":\"fpy_filtercontainerap\"," + values + "}}";
    }

    @Test
    void theFilterContainerPrunesTheTree() {
        // File types 1, 5, 6 and 8 keep only the bills, invoice and contract categories under the
        // cover.
        Play play = Play.on(DATA, open("{\"voucherId\":[1001]}"),
                filter("\"values\":{\"fpy_file_type\":[\"eafc_select_1\",\"eafc_select_5\",\"eafc_select_6\",\"eafc_select_8\"]}"));
        TreeNode cover = root(play).getChildren().get(0);
        assertEquals(Arrays.asList("凭证-单据 (3)", "凭证-发票 (1)", "凭证-合同"), texts(cover.getChildren()));

        // Entity status "2" removes 回单-1 and the first bill's attachment category.
        play.then(filter("\"values\":{\"fpy_entity_status\":\"2\"}"));
        assertNull(node(play, "回单-1"));
        assertEquals(Arrays.asList("单据-发票 (1)", "单据-回单 (1)"), texts(node(play, "报销单-1").getChildren()));

        // Invoice type 29 removes the voucher's invoice category but keeps the railway e-ticket
        // invoice.
        play.then(filter("\"values\":{\"fpy_invoicetype.id\":29}"));
        assertNull(node(play, "凭证-发票 (1)"));
        assertTrue(node(play, "铁路电子客票_00000002") != null);

        // A sign given as a list [91] leaves the cover with no children, and as the string "91"
        // the root keeps just the cover.
        play.then(filter("\"values\":{\"sign.id\":[91]}"));
        assertTrue(root(play).getChildren().get(0).getChildren().isEmpty());
        play.then(filter("\"values\":{\"sign.id\":\"91\"}"));
        assertEquals(Arrays.asList("记-1 封面"), texts(root(play).getChildren()));

        // The fast text 报销 keeps the two expense bills, and the categories on their path, the
        // bills category and the attachment category holding 报销说明.
        play.then(filter("\"fast\":\"报销\""));
        assertEquals(Arrays.asList("报销单-1", "报销单-2"), texts(node(play, "凭证-单据 (3)").getChildren()));
        assertEquals(Arrays.asList("凭证-单据 (3)", "凭证-附件 (1)"), texts(root(play).getChildren().get(0).getChildren()));
    }

    @Test
    void treeToolsSwitchSelectionCheckChildrenSearchAndTogglePanels() {
        // The switch turns the tree into multi-select, as the snapshot shows.
        Play play = Play.on(DATA, open("{\"voucherId\":[1001]}"), "{\"click\":\"eafc_bar_switch\"}");
        TreeView tree = play.view().getControl(TREE);
        assertEquals("true", play.view().snapshot().get("tree " + TREE + " multi"));
        // With eafc_check_multi on, checking the receipt category also checks its one child, so
        // two ids are checked and eafc_check_childnode becomes true.
        play.then("{\"change\":{\"eafc_check_multi\":true}}", "{\"treecheck\":{\"control\":\"" + TREE + "\",\"text\":\"单据-回单 (1)\"}}");
        assertEquals(Boolean.TRUE, play.view().getModel().getValue("eafc_check_childnode"));
        assertEquals(2, tree.getTreeState().getCheckedNodeIds().size());
        // Unchecking it clears both ids.
        play.then("{\"treecheck\":{\"control\":\"" + TREE + "\",\"text\":\"单据-回单 (1)\",\"checked\":false}}");
        assertTrue(tree.getTreeState().getCheckedNodeIds().isEmpty());

        // The same search text run twice moves on to the second match, 报销单-2.
        play.then("{\"search\":{\"control\":\"eafc_search\",\"text\":\"报销\"}}", "{\"search\":{\"control\":\"eafc_search\",\"text\":\"报销\"}}");
        assertEquals("报销单-2", focus(play));
        play.then("{\"search\":{\"control\":\"eafc_search\",\"text\":\"没有\"}}");
        assertTrue(play.last().contains("tip: 未找到匹配的节点"));

        // 面板开合后倒计时结束，重放最近的文件节点
        play.then("{\"click\":\"eafc_show_detail_btn\"}");
        assertTrue(play.last().containsAll(Arrays.asList("split eafc_splitcontainerap1: eafc_splitpanelap4 expanded", "countdown eafc_countdownap: 1s")));
        // When the countdown ends, the last file node, 报销单-2 from the search, is previewed again.
        play.then("{\"countdown\":\"eafc_countdownap\"}");
        assertTrue(play.last().stream().anyMatch(l -> l.contains("path=/eafc/b2002.pdf")));

        // Clicking expand twice leaves 报销单-1 collapsed.
        play.then(click("报销单-1"), "{\"click\":\"eafc_expand\"}", "{\"click\":\"eafc_expand\"}");
        assertFalse(play.view().snapshot().get("tree " + TREE + " expanded").contains("报销单-1"));
        // Refresh clears the tree, and 报销单-1 is expanded again in the rebuilt tree.
        play.then("{\"click\":\"eafc_refresh\"}");
        assertTrue(play.last().contains("tree eafc_treeviewap: cleared"));
        assertTrue(play.view().snapshot().get("tree " + TREE + " expanded").contains("报销单-1"));
    }

    @Test
    void entryLinesRelationsAndAddedFilesOpenTheirForms() {
        // isVoucherRelation and idPrePool are set. viewvoucherdetail opens a list of
        // eafc_voucher_items_view filtered to id 1001.
        Play play = Play.on(DATA, open("{\"voucherId\":[1001],\"isVoucherRelation\":\"1\",\"idPrePool\":\"1\"}"),
                "{\"operation\":\"viewvoucherdetail\"}");
        assertEquals("open form bos_list (Modal, list of eafc_voucher_items_view where [id = 1001])", play.last().get(0));
        play.then("{\"enter\":\"eafc_voucher_items_view\"}");
        // The entry list shows 1001's two lines, starting at the fourth output line.
        assertEquals(Arrays.asList("  1 | 差旅费 | ", "  2 | 付现金 | "), play.last().subList(3, 5));
        // viewupper on 报销单-1 opens its upstream bill 2003 in a new viewer tab.
        play.then("{\"back\":true}", click("报销单-1"), "{\"operation\":\"viewupper\"}");
        assertEquals("open form eafc_voucher_details (MainNewTabPage) params {\"voucherId\":[2003]}", play.last().get(0));

        List<String> tips = new ArrayList<>();
        // Relations are refused for a category, a plain attachment and an image file, each with
        // its own tip.
        for (String text : new String[]{"凭证-附件 (1)", "报销说明", "附件_扫描件"}) {
            play.then(click(text), "{\"click\":\"check_relation\"}");
            tips.add(play.last().get(0));
        }
        assertEquals(Arrays.asList("tip: 请选择要查看关系的数据！", "tip: 仅可选择单据封面、记账凭证、银行回单、发票查看档案关系", "tip: 影像文件不支持查看关系"), tips);
        // An invoice opens the relation form with its id and business type FP.
        play.then(click("电子普通发票_00000001"), "{\"click\":\"check_relation\"}");
        assertEquals("open form eafc_archival_relation (MainNewTabPage) params {\"fid\":3001,\"businessType\":\"FP\"}", play.last().get(0));
        play.then("{\"enter\":\"eafc_archival_relation\"}");
        assertEquals("form eafc_archival_relation params {\"fid\":3001,\"businessType\":\"FP\"}", play.last().get(0));
        play.then("{\"back\":true}");

        // Adding a file is refused while multi-select is on.
        play.then("{\"change\":{\"eafc_check_multi\":true}}", "{\"click\":\"eafc_add_file\"}");
        assertEquals("tip: 请先关闭启用多选！", play.last().get(0));
        // A plain attachment is refused. A category asks for a selection. A bill opens
        // eafc_bill_sort_file for record 2001.
        play.then("{\"change\":{\"eafc_check_multi\":false}}", click("报销说明"), "{\"click\":\"eafc_add_file\"}");
        assertEquals("tip: 该页面仅可选择凭证或单据进行附件的补充", play.last().get(0));
        play.then(click("凭证-附件 (1)"), "{\"click\":\"eafc_add_file\"}");
        assertEquals("tip: 请选择要添加附件的数据！", play.last().get(0));
        play.then(click("报销单-1"), "{\"click\":\"eafc_add_file\"}");
        assertTrue(play.last().get(0).startsWith("open form eafc_bill_sort_file (Modal, record 2001, caption 附件列表, callback eafc_add_file)"), play.last().get(0));
        // Closing the add dialog calls eafc_add_file back, and the tree is cleared and rebuilt. A
        // voucher cover does the same through eafc_voucher_sort_file.
        play.then("{\"enter\":\"eafc_bill_sort_file\"}", "{\"close\":true}");
        assertTrue(play.last().contains("tree eafc_treeviewap: cleared"));
        play.then(open("{\"voucherId\":[1001],\"isVoucherRelation\":\"1\",\"idPrePool\":\"1\"}"), click("记-1 封面"), "{\"click\":\"eafc_add_file\"}",
                "{\"enter\":\"eafc_voucher_sort_file\"}", "{\"close\":true}");
        assertTrue(play.last().contains("tree eafc_treeviewap: cleared"));

        // Removing business type DY from the store means 报销单-2's type can no longer be resolved.
        Store.get().rows("eafc_business_type").removeIf(t -> "DY".equals(t.getString("number")));
        play.then(open("{\"voucherId\":[1001]}"), click("报销单-2"), "{\"click\":\"eafc_add_file\"}");
        assertEquals("tip: 无法获取当前分类类型", play.last().get(0));
    }

    @Test
    void otherArchivesOpenTheirBillFormWithTheFieldsOfTheirMetadata() {
        // Archive 6001 shows one child, 总账2024. Its file node 总账说明 has type "99".
        Play play = Play.on(DATA, open("{\"voucherId\":[6001]}"));
        assertEquals(Arrays.asList("总账2024"), texts(root(play).getChildren()));
        assertEquals("99", node(play, "总账说明").getType());
        // It opens the bill form eafc_ledger in a container for record 6001, with viewbill 总账.
        assertTrue(play.last().contains("open form eafc_ledger (InContainer, record 6001) params {\"viewbill\":\"总账\"}"));
        play.then("{\"enter\":\"eafc_ledger\"}");
        FormView ledger = play.view();
        // The ledger form shows eafc_ledger_name but hides eafc_period and the attachment panel.
        assertTrue(ledger.isVisible("eafc_ledger_name"));
        assertFalse(ledger.isVisible("eafc_period"));
        assertFalse(ledger.isVisible("attachmentpanel"));
        // viewvoucherdetail on the ledger lists its two entry lines in eafc_ledger_items.
        play.then("{\"back\":true}", click("总账2024"), "{\"operation\":\"viewvoucherdetail\"}", "{\"enter\":\"eafc_ledger_items\"}");
        assertEquals(Arrays.asList("  1 | 1001 | ", "  2 | 2202 | "), play.last().subList(3, 5));

        // With voucher.json the same form shows eafc_period, so the hidden fields depend on the
        // data's metadata.
        play = Play.on("voucher.json", "{\"open\":{\"form\":\"eafc_ledger\",\"params\":{\"viewbill\":\"总账\"}}}");
        assertTrue(play.view().isVisible("eafc_period"));
    }

    /**
     * Builds a tree-check step without a checked flag.
     */
    private static String check(String text) {
        return "{\"treecheck\":{\"control\":\"" + TREE + "\",\"text\":\"" + text + "\"}}";
    }

    @Test
    void printMakesAPrintTaskOfTheCheckedOrFocusedFiles() {
        // The focused category has no file, so there is nothing to print.
        Play play = Play.on(DATA, open("{\"voucherId\":[1001]}"), click("凭证-附件 (1)"), "{\"click\":\"eafc_bar_print\"}");
        assertEquals(Arrays.asList("tip: 没有可打印的文件！"), play.last());

        // Checking a bill and an invoice submits a print task.
        play.then("{\"click\":\"eafc_bar_switch\"}", check("报销单-1"), check("电子普通发票_00000001"), "{\"click\":\"eafc_bar_print\"}");
        assertTrue(play.last().contains("success: 打印任务已提交，可进入档案管理-下载管理查看打印文件"));
        play.then("{\"downloads\":true}");
        // The download record reaches status 2 at 100%, with a timestamped name and a print.pdf
        // URL.
        assertTrue(play.last().get(0).matches("download record task\\d+: status 2 文件已生成 100%, 批量调阅_打印_\\d{14}, url .*/print\\.pdf"), play.last().get(0));
        // 快速过滤无匹配：树上没有焦点也没有勾选
        play.then(open("{\"voucherId\":[1001]}"), filter("\"fast\":\"没有\""), "{\"click\":\"eafc_bar_print\"}");
        assertEquals(Arrays.asList("tip: 请选择要打印的文件！"), play.last());
    }

    /**
     * Returns one field of every entry line of the first borrow record, in order.
     */
    private static List<Object> borrowerCounts(String field) {
        return Store.get().rows("fpy_borrow_manage").get(0).getDynamicObjectCollection("eafc_borrow_entryentity").stream()
                .map(r -> r.get(field)).collect(Collectors.toList());
    }

    @Test
    void aLinkLoginPrintsToPdfAndCountsTheBorrowersPrintsAndExports() {
        // A link login with an application number and a login user prints straight to a temporary
        // PDF URL.
        Play play = Play.on(DATA, open("{\"voucherId\":[1001],\"isLinkLogin\":\"true\",\"applyno\":\"JY-001\",\"loginUser\":\"13800000001\"}"),
                click("报销单-1"), "{\"click\":\"eafc_bar_print\"}");
        assertTrue(play.last().get(0).startsWith("open url http://localhost/erp/tempfile/print.do?path="), play.last().get(0));
        // Only the first borrower line counts the print.
        assertEquals(Arrays.asList(1L, 0L), borrowerCounts("printtimes"));

        play.then("{\"click\":\"eafc_bar_switch\"}", check("行程单"), "{\"operation\":\"exportfilezip\"}", "{\"enter\":\"eafc_view_export\"}", "{\"operation\":\"export\"}");
        // The export through the dialog counts a download on the same borrower line.
        assertEquals(Arrays.asList(1L, 0L), borrowerCounts("downloadtimes"));
    }

    /**
     * Sets every PrintType global parameter to the given value.
     */
    private static void printType(String type) {
        Store.get().rows("eafc_global_params").stream().filter(p -> "PrintType".equals(p.getString("eafc_configkey")))
                .forEach(p -> p.set("eafc_configvalue", type));
    }

    @Test
    void batchPrintHandsThePdfsToThePrintShieldOrTheThirdPartyListByPrintType() {
        // With the print type from viewer.json, a batch print sends a job with a 16-digit id and a
        // print.pdf download URL to the print shield.
        Play play = Play.on(DATA, open("{\"voucherId\":[1001]}"), "{\"click\":\"eafc_bar_switch\"}", check("报销单-1"), check("附件_扫描件"),
                "{\"click\":\"eafc_batch_print\"}");
        assertTrue(play.last().get(0).matches("print shield job \\d{16}: http://localhost/erp/tempfile/download\\.do\\?path=.*/print\\.pdf"), play.last().get(0));
        assertEquals("message: 正在打印中...", play.last().get(1));

        // Print type "2" opens the third-party print task list. Print type "9" is not supported,
        // and the error names it.
        printType("2");
        play.then("{\"click\":\"eafc_batch_print\"}");
        assertTrue(play.last().get(0).startsWith("open form fpy_third_print_task_list (Modal) params {\"jobID\""), play.last().get(0));
        printType("9");
        play.then("{\"click\":\"eafc_batch_print\"}");
        assertEquals("error: 不支持的打印方式:9", play.last().get(0));
    }

    @Test
    void exportingOtherArchivesDispatchesTheTaskWithoutTheDialog() {
        // For other archives, exportfilezip with nothing checked shows the message right away,
        // with no dialog.
        Play play = Play.on(DATA, open("{\"voucherId\":[4001,4002]}"), "{\"operation\":\"exportfilezip\"}");
        assertEquals(Arrays.asList("message: 没有选择要导出的数据，请先勾选要导出的文件!"), play.last());
        // A checked receipt dispatches the task directly. The zip holds a folder and file named
        // after the receipt.
        play.then("{\"click\":\"eafc_bar_switch\"}", check("回单-1"), "{\"operation\":\"exportfilezip\"}");
        assertTrue(play.last().contains("success: 下载任务创建成功，用户可进入档案管理-下载管理下可查看"), play.last().toString());
        assertEquals(Arrays.asList("回单-1/", "回单-1/回单_回单-1.pdf"), VoucherViewExportTaskTest.zip(play));
        // 过滤后没有节点，勾选的新根节点不在缓存的树里
        play.then(open("{\"voucherId\":[4001,4002]}"), filter("\"fast\":\"没有\""), "{\"click\":\"eafc_bar_switch\"}", check("银行回单 (2)"),
                "{\"operation\":\"exportfilezip\"}");
        assertEquals(Arrays.asList("message: 没有选择要导出的数据，请先勾选要导出的文件!"), play.last());

        // The checked ledger root has no checked files, so a tip names it.
        play.then(open("{\"voucherId\":[6001]}"), "{\"click\":\"eafc_bar_switch\"}", check("总账 (1)"), "{\"operation\":\"exportfilezip\"}");
        assertEquals("tip: 总账 (1) 没有勾选要导出的文件!", play.last().get(0));
    }

    /** Stores the viewer's cached root node the way the viewer stores a large one: "GZ:" + Base64(gzip(JSON)). */
    private static void gzipCachedRoot(Play play) throws IOException {
        // Replaces the cached root node JSON with its gzipped form, so that the export that
        // follows has to decode it.
        IPageCache cache = play.view().getPageCache();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (GZIPOutputStream gzip = new GZIPOutputStream(out)) {
            gzip.write(cache.get("eafc_voucher_view_root_node_key").getBytes(StandardCharsets.UTF_8));
        }
        cache.put("eafc_voucher_view_root_node_key", "GZ:" + Base64.getEncoder().encodeToString(out.toByteArray()));
    }

    @Test
    void bothExportPathsReadAGzippedRootNode() throws IOException {
        // The receipt export reads the gzipped root and still zips 回单-2.
        Play play = Play.on(DATA, open("{\"voucherId\":[4001,4002]}"), "{\"click\":\"eafc_bar_switch\"}", check("回单-2"));
        gzipCachedRoot(play);
        play.then("{\"operation\":\"exportfilezip\"}");
        assertEquals(Arrays.asList("回单-2/", "回单-2/回单_回单-2.pdf"), VoucherViewExportTaskTest.zip(play));

        // The voucher path goes through the dialog, and its zip still contains the checked
        // itinerary file.
        play.then(open("{\"voucherId\":[1001]}"), "{\"click\":\"eafc_bar_switch\"}", check("行程单"));
        gzipCachedRoot(play);
        play.then("{\"operation\":\"exportfilezip\"}", "{\"enter\":\"eafc_view_export\"}", "{\"operation\":\"export\"}");
        assertTrue(VoucherViewExportTaskTest.zip(play).contains("总部_JZ_记-1/附件_行程单.pdf"));
    }
}
