/*
 * Runs a batch print from the details viewer into the third-party print task list, then checks the
 * list rows and the task rows it saves. The steps must run in order: the configuration value is
 * changed, the viewer opens, multi-select is switched on, two nodes are checked, batch print is
 * clicked and the task list form is entered. Printing twice must still leave a single task in the
 * store.
 */
package kd.eafc.fr.formplugin.search;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import host.Play;
import host.Store;
import kd.bos.dataentity.entity.DynamicObject;

class ThirdPrintTaskListViewPluginTest {

    @Test
    void theListShowsTheFilesAndPrintSavesOneTaskForTheJob() {
        Play play = Play.on("viewer.json");
        // The first global parameter row is set to "2" before any step runs, and this sequence
        // expects batch print to lead to the third-party task list form.
        Store.get().rows("eafc_global_params").get(0).set("eafc_configvalue", "2");
        // Checking a tree node needs multi-select, so the switch is clicked before the two
        // treecheck steps.
        play.then("{\"open\":{\"form\":\"eafc_voucher_details\",\"params\":{\"voucherId\":[1001]}}}", "{\"click\":\"eafc_bar_switch\"}",
                "{\"treecheck\":{\"control\":\"eafc_treeviewap\",\"text\":\"报销单-1\"}}", "{\"treecheck\":{\"control\":\"eafc_treeviewap\",\"text\":\"附件_扫描件\"}}",
                "{\"click\":\"eafc_batch_print\"}", "{\"enter\":\"fpy_third_print_task_list\"}");
        // List rows follow the checked nodes: row 0 is the bill file and row 1 is signed with
        // voucher 记-1.
        assertEquals("报销单-1", play.view().getModel().getValue("fpy_filename", 0));
        assertEquals("记-1", play.view().getModel().getValue("fpy_filesign", 1));
        String tip = "tip: 已开始打印，请前往电子档案云>档案管理>打印管理，查看打印记录和进度";
        // The first and second print clicks must each print exactly the same single tip line.
        play.then("{\"click\":\"fpy_bar_print\"}");
        assertEquals(Arrays.asList(tip), play.last());
        play.then("{\"click\":\"fpy_bar_print\"}");
        assertEquals(Arrays.asList(tip), play.last());

        List<DynamicObject> tasks = Store.get().rows("fpy_third_print_task");
        // Even after two clicks, only one task row exists.
        assertEquals(1, tasks.size());
        DynamicObject task = tasks.get(0);
        // The task's billno matches the jobID custom parameter of the list form.
        assertEquals(play.view().getFormShowParameter().getCustomParam("jobID"), task.getString("billno"));
        // A fresh task has status "0" and process "-".
        assertEquals(Arrays.asList("0", "-"), Arrays.asList(task.getString("fpy_status"), task.getString("fpy_process")));
        // The greedy pattern removes everything from "path=" to the last slash, so
        // "download.do?path=a/b/扫描件.pdf" becomes "download.do?扫描件.pdf". This makes the check
        // independent of the folder.
        List<String> files = task.getDynamicObjectCollection("entryentity").stream()
                .map(f -> f.get("seq") + " " + f.getString("fpy_filename") + " " + f.getString("fpy_filestatus") + " " + f.getString("fpy_fileurl").replaceAll("path=.*/", ""))
                .collect(Collectors.toList());
        // seq numbers the entries from 1, and each file starts with status "0".
        assertEquals(Arrays.asList("1 报销单-1 0 http://localhost/erp/tempfile/download.do?报销单-1.pdf", "2 扫描件 0 http://localhost/erp/tempfile/download.do?扫描件.pdf"), files);
    }
}
