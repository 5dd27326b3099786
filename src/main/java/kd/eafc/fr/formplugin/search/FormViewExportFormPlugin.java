/*
 * Handles the export dialog opened from the batch viewing page and turns the parent's tree
 * selection into an asynchronous export job. afterCreateNewData needs a "type" custom parameter:
 * PZ hides two radio options and presets export type 1, while DY hides the other two and presets
 * 3. On the export operation, it reads the checked ids from the parent's tree, resolves them
 * against the root node cached on the parent page and checks them. It then passes the root plus a
 * slim JSON list of checked nodes to createExportFileTask. That method dispatches a realtime
 * VoucherViewExportTask job and appends its id to a JSON array kept in this page's cache under
 * CACHE_DOWNLOAD_TASK_IDS.
 */
package kd.eafc.fr.formplugin.search;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.TreeView;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;
import kd.eafc.common.util.StringUtil;
import kd.eafc.common.util.TreeNodeUtil;
import kd.eafc.fr.task.VoucherViewExportTask;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;

/**
 * 批量调阅，文件导出
 */
public class FormViewExportFormPlugin extends AbstractFormPlugin {

    private static final Log logger = LogFactory.getLog(FormViewExportFormPlugin.class);

    private static final String CACHE_DOWNLOAD_TASK_IDS = "CACHE_DOWNLOAD_TASK_IDS";

    private static final String KEY_TREECONTROL = "eafc_treeviewap";

    private static final String KEY_EXPORT_TYPE = "eafc_radiogroupfield";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        // Without a type the form keeps its defaults and only shows a tip asking the user to
        // export from the batch viewing page.
        if (customParams == null || customParams.get("type") == null) {
            getView().showTipNotification(ResManager.loadKDString("请通过批量调阅界面引出文档！", "FormViewExportFormPlugin_1", "eafc-fr", new Object[0]));
            return;
        }
        Object type = customParams.get("type");
        // Any type other than PZ or DY leaves every radio option visible and the export type
        // unset.
        if (type.toString().equals("PZ")) {
            this.getView().setVisible(false, new String[]{"eafc_radiofield2"});
            this.getView().setVisible(false, new String[]{"eafc_radiofield3"});
            this.getModel().setValue(KEY_EXPORT_TYPE, "1");
        } else if (type.toString().equals("DY")) {
            this.getView().setVisible(false, new String[]{"eafc_radiofield"});
            this.getView().setVisible(false, new String[]{"eafc_radiofield1"});
            this.getModel().setValue(KEY_EXPORT_TYPE, "3");
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs evt) {
        String opKey = evt.getOperateKey();
        switch (opKey) {
            case "export":
                // The tree and its cached root node belong to the parent page. The root is
                // decoded as the viewer reads it: plain JSON, or "GZ:" plus Base64 gzip.
                TreeView treeView = this.getView().getParentView().getControl(KEY_TREECONTROL);
                TreeView.TreeState treeState = treeView.getTreeState();
                List<String> checkedNodeIds = treeState.getCheckedNodeIds();
                TreeNode rootNode = FormVoucherDetailsFormPlugin.readRootNode(this.getView().getParentView().getPageCache().get("eafc_voucher_view_root_node_key"));
                List<TreeNode> checkNodes = new ArrayList<>(16);
                for (String id : treeView.getTreeState().getCheckedNodeIds()) {
                    // Checked ids with no match under the cached root are dropped, so checkNodes
                    // can be shorter than the checked id list.
                    TreeNode currentTreeNode = rootNode.getTreeNode(id, 5);
                    if (currentTreeNode != null) {
                        checkNodes.add(currentTreeNode);
                    }
                }
                for(TreeNode node:checkNodes){
                    VoucherViewExportTask voucherViewExportTask = new VoucherViewExportTask();
                    // A checked node with no checked child and a null type stops the whole export,
                    // with a tip naming that node; nodes that have a type pass even without
                    // checked children.
                    boolean ifCheckAnyChild = voucherViewExportTask.ifCheckAnyChild(node, checkedNodeIds);
                    if (!ifCheckAnyChild){
                        if (null == node.getType()) {
                            getView().showTipNotification(node.getText() + ResManager.loadKDString("没有勾选要导出的文件!", "FormViewExportFormPlugin_2", "eafc-fr", new Object[0]));
                            return;
                        }

                    }
                }
                // When nothing was resolved, the dialog shows a message and closes without
                // dispatching a job.
                if (CollectionUtils.isEmpty(checkNodes)) {
                    getView().showMessage(ResManager.loadKDString("没有选择要导出的数据，请先勾选要导出的文件!", "FormViewExportFormPlugin_0", "eafc-fr", new Object[0]));
                    this.getView().close();
                } else {
                    //文件存在
                    Object value = getModel().getValue(KEY_EXPORT_TYPE);

                    logger.info("开始批量导出,方式->{}", value);
                    JSONArray checkedNodes = new JSONArray();
                    for (TreeNode tmpNode : checkNodes) {
                        JSONObject jsonObject = new JSONObject();
                        checkedNodes.add(jsonObject);
                        jsonObject.put("id", tmpNode.getId());
                        jsonObject.put("parentid", tmpNode.getParentid());
                        // isParent is true exactly when the node has a non-blank parent id, so a
                        // node with no parent gets false.
                        jsonObject.put("isParent", !StringUtil.isBlank(tmpNode.getParentid()));
                        jsonObject.put("text", tmpNode.getText());
                    }
                    // The radio value is parsed as an integer, e.g. "3" becomes 3; the job is
                    // dispatched before the parent is told "success".
                    createExportFileTask(rootNode, checkedNodes, Integer.valueOf(value.toString()));
                    this.getView().returnDataToParent("success");

                    this.getView().close();
                }
            default:
        }
    }

    //创建异步导出任务
    private String createExportFileTask(TreeNode rootNode, JSONArray checkedNodes, Integer exportType){
        String taskId = "0";
        Map<String, Object> taskParams = new HashMap<String, Object>();

        RequestContext context = RequestContext.get();
        taskParams.put("PARAM_OPTUSERID", context.getUserId());
        JSONObject rootObject = TreeNodeUtil.convertToJsonObject(rootNode);
        taskParams.put("all_nodes", rootObject);
        taskParams.put("check_nodes", checkedNodes);
        taskParams.put("PARAM_ORG_ID", context.getOrgId());
        taskParams.put("exportType", exportType);
        Map<String, Object>  customParams = getView().getFormShowParameter().getCustomParams();
        if(customParams != null) {
            // Custom params are added last, so any key they share with the entries above, such as
            // exportType, replaces that entry.
            taskParams.putAll(customParams);
        }

        //任务路由到当前表单所属应用
        String routeAppId = this.getView().getFormShowParameter().getServiceAppId();
        JobInfo jobInfo = new JobInfo();
        // The job runs as the current user and is routed to the service app of this form.
        jobInfo.setRunByUserId(Long.parseLong(RequestContext.get().getUserId()));
        jobInfo.setAppId(routeAppId);
        jobInfo.setNumber("voucher_view_download_task");
        jobInfo.setJobType(JobType.REALTIME);
        jobInfo.setParams(taskParams);
        jobInfo.setTaskClassname(VoucherViewExportTask.class.getName());
        //是否允许并发
        jobInfo.setRunConcurrently(true);
        //分发到job集群中执行任务
        taskId = ScheduleServiceHelper.dispatch(jobInfo);

        //将任务添加到缓存
        String cacheStr = getCache(CACHE_DOWNLOAD_TASK_IDS);
        JSONArray jsonArray = null;
        // A missing or blank cache entry starts a new array; otherwise earlier ids are kept and
        // the new one is appended, e.g. ["11"] becomes ["11","22"].
        if (StringUtils.isBlank(cacheStr)) {
            jsonArray = new JSONArray();
        } else {
            jsonArray = JSONArray.parseArray(cacheStr);
        }
        jsonArray.add(taskId);
        // A JSONArray is neither a String nor a Map, so putCache stores it through
        // SerializationUtils.toJsonString.
        putCache(CACHE_DOWNLOAD_TASK_IDS, jsonArray);

        return taskId;
    }

    private String getCache(String key) {
        // A blank key skips the cache and returns an empty string, which createExportFileTask
        // treats like a missing entry.
        if (StringUtils.isBlank(key)) return "";
        return this.getPageCache().get(key);
    }

    private void putCache(String key, Object value) {
        if (StringUtils.isBlank(key)) return;
        // Strings are stored as they are, maps as fastjson JSON, and any other value through
        // SerializationUtils.
        if (value instanceof String) {
            this.getPageCache().put(key, (String) value);
        } else if (value instanceof Map) {
            this.getPageCache().put(key, JSONObject.toJSONString(value));
        } else {
            this.getPageCache().put(key, SerializationUtils.toJsonString(value));
        }
    }
}
