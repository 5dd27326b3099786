/*
 * Runs selected invoices and archive file entries through a background job that merges them into
 * one PDF and records the result in the download management table. createPrintTask packs the
 * primary keys and a timestamped task name into job parameters, dispatches a realtime job whose
 * task class is PrintTask, and notifies the user at once, before the PDF exists. When the
 * scheduler runs the job, execute rebuilds the file descriptors and calls the print service. It
 * then saves one record marking success with the file path, or failure with the error message.
 */
package kd.eafc.common.helper.print;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDException;
import kd.bos.form.IFormView;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;
import kd.eafc.common.service.impl.FilePrintServiceImpl;
import kd.eafc.common.util.DateUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * 打印任务：后台把所选文件合并为一个 PDF，结果记入下载管理 eafc_download_mag
 */
public class PrintTaskHelper {

    private static final String DOWNLOAD_MAG = "eafc_download_mag";

    /**
     * 提交打印任务
     *
     * @param filesMap 键 invoice 为发票主键，entryfile 为档案文件分录主键
     */
    public static void createPrintTask(Map<String, Set<Long>> filesMap, IFormView view, String taskNamePrefix) {
        Map<String, Object> params = new HashMap<>();
        // A missing key becomes an empty list. The sets are copied into ArrayLists before they are
        // stored, and execute reads these values back as Collections.
        params.put("invoice", new ArrayList<>(filesMap.getOrDefault("invoice", new HashSet<>())));
        params.put("entryfile", new ArrayList<>(filesMap.getOrDefault("entryfile", new HashSet<>())));
        // The prefix "Print" gives "Print_" followed by the 14 timestamp digits. This name is
        // stored as the download record's name.
        params.put("taskName", taskNamePrefix + "_" + DateUtils.format(new Date(), "yyyyMMddHHmmss"));
        JobInfo jobInfo = new JobInfo();
        // The job is set to run as the user who submitted it.
        jobInfo.setRunByUserId(RequestContext.get().getCurrUserId());
        jobInfo.setAppId("efr");
        jobInfo.setNumber("eafc_print_task");
        jobInfo.setJobType(JobType.REALTIME);
        jobInfo.setParams(params);
        jobInfo.setTaskClassname(PrintTask.class.getName());
        // Several print tasks may run at the same time, and each saves its own download record.
        jobInfo.setRunConcurrently(true);
        ScheduleServiceHelper.dispatch(jobInfo);
        view.showSuccessNotification(ResManager.loadKDString("打印任务已提交，可进入档案管理-下载管理查看打印文件", "PrintTaskHelper_0", "eafc-common"));
    }

    /**
     * 打印任务的执行
     */
    public static class PrintTask extends AbstractTask {

        @Override
        @SuppressWarnings("unchecked")
        public void execute(RequestContext requestContext, Map<String, Object> params) throws KDException {
            List<FilePrintServiceImpl.FileDto> files = new ArrayList<>();
            // Invoices are added first, then archive entries. Each key is tagged with the form it
            // is loaded from.
            addFiles(files, (Collection<Object>) params.get("invoice"), "eafc_invoice");
            addFiles(files, (Collection<Object>) params.get("entryfile"), "eafc_base_bill");
            DynamicObject record = BusinessDataServiceHelper.newDynamicObject(DOWNLOAD_MAG);
            // taskId is inherited from AbstractTask, so each record is numbered after its
            // scheduler task.
            record.set("billno", taskId);
            record.set("eafc_name", params.get("taskName"));
            record.set("createtime", new Date());
            record.set("eafc_opt_user", BusinessDataServiceHelper.loadSingle(requestContext.getCurrUserId(), "bos_user"));
            // The record is written only once, after the work ends, so progress is always stored
            // as complete.
            record.set("eafc_taskprocess", "100%");
            try {
                List<String> urls = new FilePrintServiceImpl(requestContext.getOrgId(), requestContext.getCurrUserId())
                        .printFileToPdf(files, new HashSet<>());
                // An empty result is turned into an exception so that the catch below records it
                // as a failure.
                if (urls.isEmpty()) {
                    throw new java.io.IOException(ResManager.loadKDString("没有可打印的文件", "PrintTaskHelper_1", "eafc-common"));
                }
                // 下载管理记文件服务器上的路径
                record.set("eafc_downloadurl", StringUtils.substringAfter(urls.get(0), "path="));
                // Within this code, status "2" marks success and "3" marks failure.
                record.set("eafc_taskstatus", "2");
                record.set("eafc_des_status", ResManager.loadKDString("文件已生成", "PrintTaskHelper_2", "eafc-common"));
            } catch (java.io.IOException | RuntimeException e) {
                record.set("eafc_errmsg", e.getMessage());
                record.set("eafc_taskstatus", "3");
                record.set("eafc_des_status", ResManager.loadKDString("文件生成失败", "PrintTaskHelper_3", "eafc-common"));
            }
            record.set("modifytime", new Date());
            // Runs after both branches, so a handled failure is still saved with its error
            // message.
            SaveServiceHelper.save(new DynamicObject[]{record});
        }

        /**
         * A null key collection adds nothing. Each key is read through toString, so Long and
         * numeric String values both work. This runs before the try block in execute.
         */
        private static void addFiles(List<FilePrintServiceImpl.FileDto> files, Collection<Object> pks, String formId) {
            if (pks == null) {
                return;
            }
            for (Object pk : pks) {
                FilePrintServiceImpl.FileDto dto = new FilePrintServiceImpl.FileDto();
                dto.setPk(Long.valueOf(pk.toString()));
                dto.setFormId(formId);
                files.add(dto);
            }
        }
    }
}
