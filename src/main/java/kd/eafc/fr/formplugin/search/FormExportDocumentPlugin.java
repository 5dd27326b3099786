/*
 * An export options dialog for accounting archive documents. afterCreateNewData reads the custom
 * parameter type ("PZ" or "DY") and hides the multi-select combo that does not belong to that
 * type. On the export operation it gathers the passed pkIds, the values chosen in the visible
 * combo and the radio choice. It then dispatches a realtime scheduled job that runs
 * VoucherDownloadTask with those values, returns "export" to the parent and closes. The type
 * parameter must be present, since it is dereferenced without a null check.
 */
package kd.eafc.fr.formplugin.search;

import com.alibaba.fastjson.JSONArray;

import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;
import kd.eafc.common.util.CollectionUtil;
import kd.eafc.fr.task.VoucherDownloadTask;

import org.apache.commons.lang3.StringUtils;

/**
 * 会计档案-导出单据的表单插件-数据包
 *
 */
public class FormExportDocumentPlugin extends AbstractFormPlugin {

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);

	}

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        Object type = this.getView().getFormShowParameter().getCustomParam("type");
        // "PZ" keeps eafc_mulcombofield visible and "DY" keeps eafc_mulcombofield1 visible; any
        // other type shows both.
        if(type.toString().equals("PZ")) {
            this.getView().setVisible(false, "eafc_mulcombofield1");
        }else if(type.toString().equals("DY")) {
            this.getView().setVisible(false, "eafc_mulcombofield");
        }
    }


    @Override
    public void afterDoOperation(AfterDoOperationEventArgs evt) {

        // Only the "export" operation key triggers the task; every other operation is ignored.
        String opKey = evt.getOperateKey();
        switch (opKey) {
            case "export":
                JSONArray voucherArr = new JSONArray();
                List<Object> pkIds =  this.getView().getFormShowParameter().getCustomParam("pkIds");
                // The primary keys passed by the opener are converted to longs and carried to the
                // task as a JSON array.
                voucherArr.addAll(CollectionUtil.convertToLongList(pkIds));
                //获取type类型并获取对应的值
                Object type = this.getView().getFormShowParameter().getCustomParam("type");
                Object value = null;
                if(type.toString().equals("PZ")) {
                    value = this.getModel().getValue("eafc_mulcombofield");
                }else if(type.toString().equals("DY")) {
                    value = this.getModel().getValue("eafc_mulcombofield1");
                }
                Set<String> numberSet = new HashSet<>();
                // The multi-select value arrives as a comma-joined string. Empty pieces are
                // skipped, so ",A,B," gives {A, B}. A null or blank value sets numberSet to null,
                // which is passed on to the task.
                if (value != null && !StringUtils.isBlank(value.toString())) {
                    String[] parts = value.toString().split(",");
                    for (String part : parts) {
                        if (!part.isEmpty()) {
                            numberSet.add(part);
                        }
                    }
                } else {
                    numberSet = null;
                }
                // 获取单选项的值
                String radiogroupfield = this.getModel().getValue("fpy_radiogroupfield").toString();
                this.createExportFileTask(voucherArr,radiogroupfield,numberSet);
                this.getView().returnDataToParent("export");
                this.getView().close();
                break;
            default:
                break;
        }
    }



    /**
     * The task runs as the current user, registered under the form's service app id, as a realtime
     * job allowed to run concurrently. The method returns the id from
     * ScheduleServiceHelper.dispatch, or "0" until dispatch assigns it.
     */
    private String createExportFileTask(JSONArray voucherIds,String radiogroupfield,Set<String> numberSet) {
		String taskId = "0";
		Map<String, Object> taskParams = new HashMap<String, Object>();// 这里的参数会传递给异步任务（定时任务）
		taskParams.put("PARAM_VOUCHERIDS", voucherIds);
        RequestContext context = RequestContext.get();
        taskParams.put("PARAM_OPTUSERID", context.getUserId());
        taskParams.put("PARAM_FORMID", "eafc_voucher");
        taskParams.put("radiogroupfield", radiogroupfield);
        taskParams.put("numberSet", numberSet);
        // type is passed as a string so the task receives the same "PZ" or "DY" used to pick the
        // combo above.
        taskParams.put("type", this.getView().getFormShowParameter().getCustomParam("type").toString());
        taskParams.put("PARAM_ORG_ID", context.getOrgId());
        String routeAppId = this.getView().getFormShowParameter().getServiceAppId();
		JobInfo jobInfo = new JobInfo();
		jobInfo.setRunByUserId(Long.parseLong(RequestContext.get().getUserId()));
		jobInfo.setAppId(routeAppId); // 注册任务到应用时使用的标识
		jobInfo.setNumber("eafr_voucher_download_task"); // 任务编码
		jobInfo.setJobType(JobType.REALTIME); // 任务类型
		jobInfo.setParams(taskParams);
		jobInfo.setTaskClassname(VoucherDownloadTask.class.getName());
		jobInfo.setRunConcurrently(true);
		taskId = ScheduleServiceHelper.dispatch(jobInfo);
        return taskId;
    }




}
