/*
 * Lists the files of a third-party print job and saves them as a print task when the user clicks
 * print. The "fileInfoArray" custom parameter feeds both steps. afterCreateNewData fills the entry
 * grid with sign, name and type. The print click copies the same array, plus each file's cacheUrl,
 * into a new fpy_third_print_task bill numbered with the "jobID" parameter. An existing bill with
 * that number blocks a second save.
 */
package kd.eafc.fr.formplugin.search;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 第三方打印任务清单Plugin
 *
 */
public class ThirdPrintTaskListViewPlugin extends AbstractFormPlugin {
    private static final String KEY_TOOLBARAP = "fpy_toolbarap";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        Toolbar toolbar = this.getView().getControl(KEY_TOOLBARAP);
        // Registering the plugin on the toolbar is what routes its clicks to itemClick.
        toolbar.addItemClickListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        JSONArray fileInfoArray = this.getView().getFormShowParameter().getCustomParam("fileInfoArray");

        // 文件明细
        int[] index = this.getModel().batchCreateNewEntryRow("fpy_entryentity", fileInfoArray.size());
        int i = 0;
        for (Object obj : fileInfoArray) {
            JSONObject fileInfo = (JSONObject) obj;
            this.getModel().setValue("fpy_filesign", fileInfo.get("fileSign"), index[i]);
            this.getModel().setValue("fpy_filename", fileInfo.get("name"), index[i]);
            this.getModel().setValue("fpy_filetype", fileInfo.get("ext"), index[i]);
            i++;
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);

        String key = evt.getItemKey();
        if ("fpy_bar_print".equals(key)) {
            String jobID = this.getView().getFormShowParameter().getCustomParam("jobID");
            // 校验是否已开始打印
            if (QueryServiceHelper.exists("fpy_third_print_task", new QFilter[]{new QFilter("billno", "=", jobID)})) {
                this.getView().showTipNotification(ResManager.loadKDString("已开始打印，请前往电子档案云>档案管理>打印管理，查看打印记录和进度", "ThirdPrintTaskListViewPlugin_0", "eafc-fr", new Object[0]));
                return;
            }

            // 文件明细
            JSONArray fileInfoArray = this.getView().getFormShowParameter().getCustomParam("fileInfoArray");

            // 创建打印任务单据
            DynamicObject printTaskObj = BusinessDataServiceHelper.newDynamicObject("fpy_third_print_task");
            // A new task starts at status "0" with progress "-", and each file entry below starts
            // at file status "0".
            printTaskObj.set("billno", jobID);
            printTaskObj.set("fpy_status", "0");
            printTaskObj.set("fpy_process", "-");
            printTaskObj.set("creator", RequestContext.get().getUserId());
            printTaskObj.set("org", RequestContext.get().getOrgId());

            // 文件明细
            DynamicObjectCollection printTaskItems = printTaskObj.getDynamicObjectCollection("entryentity");
            DynamicObjectType objectType = printTaskItems.getDynamicObjectType();
            for (int i = 0; i < fileInfoArray.size(); i++) {
                JSONObject fileInfo = (JSONObject) fileInfoArray.get(i);
                DynamicObject printTaskItem = new DynamicObject(objectType);
                printTaskItem.set("fpy_filesign", fileInfo.get("fileSign"));
                printTaskItem.set("fpy_filename", fileInfo.get("name"));
                // cacheUrl is stored only on the saved entry; the grid filled in
                // afterCreateNewData does not show it.
                printTaskItem.set("fpy_fileurl", fileInfo.get("cacheUrl"));
                printTaskItem.set("fpy_filetype", fileInfo.get("ext"));
                printTaskItem.set("fpy_filestatus", "0");
                // seq is 1-based, so the first file gets 1.
                printTaskItem.set("seq", i + 1);
                printTaskItems.add(printTaskItem);
            }

            // 保存
            SaveServiceHelper.save(new DynamicObject[]{printTaskObj});
            // The tip after saving is the same text as in the duplicate case and points to print
            // management for progress.
            this.getView().showTipNotification(ResManager.loadKDString("已开始打印，请前往电子档案云>档案管理>打印管理，查看打印记录和进度", "ThirdPrintTaskListViewPlugin_0", "eafc-fr", new Object[0]));
        }
    }
}
