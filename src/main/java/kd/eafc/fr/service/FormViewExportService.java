/*
 * Packages an export request into a realtime background job and dispatches it.
 * createExportFileTask puts the user, the organisation, the full tree converted to JSON, the
 * checked nodes and the export type under key constants defined on VoucherViewExportTask. It then
 * returns the id of the dispatched job.
 */
package kd.eafc.fr.service;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.entity.tree.TreeNode;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;
import kd.eafc.common.util.TreeNodeUtil;
import kd.eafc.fr.task.VoucherViewExportTask;

/**
 * 单据视图导出服务
 */
public class FormViewExportService {

    /**
     * 创建后台任务,执行下载任务
     *
     * @param rootNode     全部树节点
     * @param checkedNodes 选中的节点
     * @param exportType   导出类型
     * @param customParam  附加任务参数
     * @return 调度任务实例id
     */
    public String createExportFileTask(TreeNode rootNode, JSONArray checkedNodes, Integer exportType, Map<String, Object> customParam) {
        Map<String, Object> taskParams = new HashMap<>();
        RequestContext context = RequestContext.get();
        taskParams.put(VoucherViewExportTask.PARAM_OPTUSERID, context.getUserId());
        JSONObject rootObject = TreeNodeUtil.convertToJsonObject(rootNode);
        taskParams.put(VoucherViewExportTask.ALL_NODES, rootObject);
        taskParams.put(VoucherViewExportTask.CHECK_NODES, checkedNodes);
        taskParams.put(VoucherViewExportTask.PARAM_ORG_ID,context.getOrgId());
        taskParams.put("exportType", exportType);
        // Custom parameters are merged last, so a key equal to a built-in one replaces the
        // built-in value.
        if (customParam != null) {
            taskParams.putAll(customParam);
        }
        String routeAppId = "efr";
        JobInfo jobInfo = new JobInfo();
        // The job runs as the requesting user; the string user id is parsed to a long for the
        // scheduler.
        jobInfo.setRunByUserId(Long.parseLong(RequestContext.get().getUserId()));
        jobInfo.setAppId(routeAppId);
        jobInfo.setNumber("voucher_view_download_task");
        jobInfo.setJobType(JobType.REALTIME);
        jobInfo.setParams(taskParams);
        jobInfo.setTaskClassname(VoucherViewExportTask.class.getName());
        // Concurrent runs are allowed, so several export jobs can run at the same time.
        jobInfo.setRunConcurrently(true);
        return ScheduleServiceHelper.dispatch(jobInfo);
    }
}
