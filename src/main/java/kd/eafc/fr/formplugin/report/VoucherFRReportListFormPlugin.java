/*
 * Drives a voucher search report: it shows the voucher list, opens vouchers, storage info, batch
 * views and download dialogs from hyperlinks and toolbar items, and can return selected rows to a
 * calling page when opened as a picker. An Excel query dialog returns a set of voucher ids;
 * closedCallBack stores them in a distributed cache under the page id and triggers a refresh, and
 * beforeQuery then reads and deletes that entry to restrict that one query to those ids. Custom
 * show parameters (parentViewId, selectdata, arcOrgId, billstatus) change which buttons appear,
 * which links open and which organisation filter options exist.
 */
package kd.eafc.fr.formplugin.report;

import com.alibaba.fastjson.JSONArray;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.FilterContainerInitEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.ComboItem;
import kd.bos.mvc.report.ReportView;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportList;
import kd.bos.report.events.SortAndFilterEvent;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;
import kd.eafc.common.helper.ConfigHelper;
import kd.eafc.common.util.formshow.FormShowUtil;
import kd.eafc.fr.common.AbstractFrReportFormPlugin;
import kd.eafc.fr.task.VoucherDownloadTask;

import org.apache.commons.lang3.StringUtils;

/**
 * Report plugin that also listens for hyperlink clicks on the report list, registered in
 * registerListener.
 */
public class VoucherFRReportListFormPlugin extends AbstractFrReportFormPlugin implements HyperLinkClickListener {

    private static final String CONDITION_FIELD = "eafc_archivenum_c";

    private static final String MERGECOLUM = "eafc_archivenum_c";

    /**
     * Shared distributed cache in the "eafc" region, read and written under two key families:
     * "voucherQueryIds_" plus the page id, and "VoucherReportQueryCount_" plus the user id.
     */
    private static final DistributeSessionlessCache CACHE = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("eafc");

    @Override
    public void beforeQuery(ReportQueryParam queryParam) {
        super.beforeQuery(queryParam);
        // The id set is read and removed at once, so it narrows only this view's next query; later
        // queries use the normal filter again.
        String voucherQueryIdsStr = CACHE.get("voucherQueryIds_" + this.getView().getPageId());
        CACHE.remove("voucherQueryIds_" + this.getView().getPageId());
        if (StringUtils.isNotEmpty(voucherQueryIdsStr)) {
            Set<Long> voucherQueryIds = (Set<Long>) SerializationUtils.deSerializeFromBase64(voucherQueryIdsStr);
            FilterInfo filter = queryParam.getFilter();
            List<QFilter> newFilters = new ArrayList<>(16);
            // The id filter goes first; existing period and id filters are dropped so they cannot
            // narrow the imported set, and every other filter is kept, e.g. filters on period, org
            // and id become an id-in filter plus the org filter.
            newFilters.add(new QFilter("id", "in", voucherQueryIds));
            for (QFilter qFilter : filter.getQFilters()) {
                if (!qFilter.getProperty().equals("eafc_period") && !qFilter.getProperty().equals("id")) {
                    newFilters.add(qFilter);
                }
            }
            filter.setQFilters(newFilters);
        }
    }

    /**
     * Returns the count cached for the current user, or 0 when no entry exists; a non-numeric
     * cached value would make parseInt throw.
     */
    public Integer resetDataCount() {
        String voucherReportQueryCount = CACHE.get("VoucherReportQueryCount_" + RequestContext.get().getUserId());
        return StringUtils.isNotEmpty(voucherReportQueryCount) ? Integer.parseInt(voucherReportQueryCount) : 0;
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        this.getView().setVisible(false, "configurereport");

        // The select-ok button shows only when the page is opened with both parentViewId and
        // selectdata; in that picker mode the batch view, other-info, export, refresh, configure
        // and close items are hidden instead.
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        Object customParam = showParameter.getCustomParam("CUS_TYPE_1");
        Object parentViewId = showParameter.getCustomParam("parentViewId");
        if (null != parentViewId) {
            Object selectdata = this.getView().getFormShowParameter().getCustomParam("selectdata");
            if (null != selectdata) {
                this.getView().setVisible(false, "eafc_batch_view");
                this.getView().setVisible(false, "eafc_show_otherinfo");
                this.getView().setVisible(false, "exportexcel");
                this.getView().setVisible(false, "refresh");
                this.getView().setVisible(false, "configurereport");
                this.getView().setVisible(false, "close");
                this.getView().setVisible(true, "eafc_select_ok");
            }
        } else {
            this.getView().setVisible(false, "eafc_select_ok");
        }
        // This check runs last, so a CUS_TYPE_1 of that form id hides select-ok even in picker
        // mode.
        if ("fpy_fr_report_dy_form".equals(customParam)) {
            this.getView().setVisible(false, "eafc_select_ok");
        }

    }

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        e.getFormShowParameter().setCaption(ResManager.loadKDString("凭证检索", "VoucherFRReportListFormPlugin_0",
                "eafc-fr", new Object[0]));
    }

    @Override
    public void setSortAndFilter(List<SortAndFilterEvent> allColumns) {
        // After the base setup, sorting and filtering are switched on for every report column.
        super.setSortAndFilter(allColumns);

        for (SortAndFilterEvent event : allColumns) {
            event.setFilter(true);
            event.setSort(true);
        }
    }

    /**
     * Adjusts cell display values before they are rendered, based on the column's field key.
     */
    public void packageData(PackageDataEvent packageDataEvent) {
        ReportColumn source = (ReportColumn) packageDataEvent.getSource();
        if (source != null) {
            String key = source.getFieldKey();
            if (StringUtils.equals("eafc_period_c", key)) {
                Object[] values = (Object[]) packageDataEvent.getFormatValue();
                if (null != values) {
                    // Removes the last three characters of the first formatted period value, e.g.
                    // a 10-character string becomes its first 7; a value shorter than three
                    // characters would make substring throw.
                    String parseTime = values[0].toString();
                    values[0] = parseTime.substring(0, parseTime.length() - 3);
                }
            }
            if ("eafc_store_info".equals(key)) {
                // Every storage-info cell gets the fixed text "1", which hyperLinkClick handles
                // for that column.
                packageDataEvent.setFormatValue("1");
            }
        }
    }

    @Override
    public void registerListener(EventObject e) {
        // The hyperlink listener attaches only if the report list control exists; toolbar clicks
        // are routed to itemClick.
        ReportList list = this.getControl("reportlistap");
        if (list != null) {
            list.addHyperClickListener(this);
        }
        this.addItemClickListeners("toolbarap");
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        String key = evt.getFieldName();
        ReportList reportList = (ReportList) evt.getSource();
        // Reads the clicked row so the voucher's bill id in eafc_bill_fid_c can be passed to the
        // form opened.
        DynamicObject rowData = reportList.getReportModel().getRowData(evt.getRowIndex());
        switch (key) {
            case "eafc_file_code_c":
                Object parentViewId = this.getView().getFormShowParameter().getCustomParam("parentViewId");
                // When opened from a parent page, the file code link only opens the voucher if
                // billstatus is "3"; otherwise the click does nothing.
                if (null != parentViewId) {
                    String billstatus = this.getView().getFormShowParameter().getCustomParam("billstatus");
                    if (!"3".equals(billstatus)) {
                        return;
                    }
                }
                FormShowUtil.showVoucherOfId(rowData.getString("eafc_bill_fid_c"), getView());
                break;
            case "eafc_shelf_location_obj_c":
                Object eafcBillFidC = rowData.get("eafc_bill_fid_c");
                // Unlike the other cases, this calls toString on the raw value, so a null bill id
                // throws here.
                FormShowUtil.showStoreManageByBillId(this, eafcBillFidC.toString());
                break;
            case "eafc_store_info":
                FormShowUtil.showFileLocation(this, rowData.getString("eafc_bill_fid_c"));
                break;
            default:
                break;
        }

    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        ReportList reportList = this.getView().getControl("reportlistap");
        switch (itemKey) {
            case "eafc_batch_view":
                // Batch view requires at least one selected row, and no more than the configured
                // batch_view_max, with "500" used as the fallback value; e.g. 501 rows with the
                // fallback are rejected with a tip.
                int[] rows = reportList.getEntryState().getSelectedRows();
                List<Object> pkIds = Lists.newArrayListWithExpectedSize(rows.length);
                if (rows.length == 0) {
                    this.getView().showTipNotification(ResManager.loadKDString("请勾选要调阅的数据",
                            "VoucherFRReportListFormPlugin_1",
                            "eafc-fr", new Object[0]));
                    return;
                }
                // 加一个500的限制[batch_view_max]
                int selectedRowsCount = rows.length;
                String maxSize = ConfigHelper.getValueIfEmpty("batch_view_max", "500");
                if (selectedRowsCount > Integer.parseInt(maxSize)) {
                    this.getView().showTipNotification(
                            String.format(ResManager.loadKDString("勾选的调阅数据已超过最大数%s，请重新勾选",
                                            "AbstractPreListPlugin_23",
                                            "eafc-collect", new Object[0]),
                                    maxSize));
                    return;
                }
                for (int i = 0; i < rows.length; i++) {
                    // Selected row indexes are mapped to the bill ids of those rows, in selection
                    // order, for the batch view form.
                    pkIds.add(reportList.getReportModel().getRowData(rows[i]).get("eafc_bill_fid_c"));
                }

                FormShowParameter billShowParameter = new FormShowParameter();
                billShowParameter.setFormId(FormShowUtil.BATCH_VIEW_FORM);
                billShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                billShowParameter.setCustomParam("voucherId", pkIds);
                billShowParameter.setCustomParam("isVoucherRelation", "1");
                this.getView().showForm(billShowParameter);
                break;
            case "selectall":
                int totalRecords = reportList.getTotalRecords();
                // Builds the indexes 1 through totalRecords, e.g. 3 records give [1, 2, 3], and
                // selects them all.
                int[] array = IntStream.range(0, totalRecords).map(index -> index + 1).toArray();
                reportList.selectRows(array, 1);
                break;
            case "selectall_cancel":
                reportList.clearEntryState();
                break;
            case "eafc_output_file":
                // Download needs at least one selected row; outPutFile applies the separate
                // 1000-row limit.
                int[] outputRows = reportList.getEntryState().getSelectedRows();
                List<Object> outputPkIds = Lists.newArrayListWithExpectedSize(outputRows.length);
                if (outputRows.length == 0) {
                    this.getView().showTipNotification(ResManager.loadKDString("请勾选要下载的数据",
                            "VoucherFRReportListFormPlugin_2",
                            "eafc-fr", new Object[0]));
                    return;
                }
                for (int i = 0; i < outputRows.length; i++) {
                    outputPkIds.add(reportList.getReportModel().getRowData(outputRows[i]).get("eafc_bill_fid_c"));
                }
                outPutFile(outputPkIds);
                break;
            case "eafc_select_ok":
                // Selected bill ids are returned to the parent page and this page is closed; with
                // no selection or no parentViewId nothing happens.
                int[] backRows = reportList.getEntryState().getSelectedRows();
                if (backRows.length == 0) {
                    return;
                }

                Object parentViewId = this.getView().getFormShowParameter().getCustomParam("parentViewId");
                if (null != parentViewId) {
                    Object[] primaryKeyValues = new Object[backRows.length];
                    for (int i = 0; i < backRows.length; i++) {
                        primaryKeyValues[i] = reportList.getReportModel().getRowData(backRows[i]).get("eafc_bill_fid_c");
                    }
                    this.getView().returnDataToParent(primaryKeyValues);
                    this.getView().close();
                }
                break;
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String optKey = args.getOperateKey();
        if ("viewitem".equals(optKey)) {
            ReportList reportList = this.getView().getControl("reportlistap");
            // The row index is taken from the "row" entry of the list's entry state and cast to
            // Integer, so a missing entry throws.
            int selectedRow = (Integer) reportList.getEntryState().getState().get("row");
            showVoucherItem(reportList.getReportModel().getRowData(selectedRow).get("eafc_bill_fid_c"));
        } else if ("donothing_excelquery".equals(optKey)) {
            showImportExcelPop();
        }
    }

    /**
     * Opens the Excel query dialog modally; its result arrives in closedCallBack under the action
     * id "voucher_excelquery".
     */
    private void showImportExcelPop() {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("eafc_voucher_excelquery");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "voucher_excelquery"));
        this.getView().showForm(formShowParameter);
    }

    private void showVoucherItem(Object voucherId) {
        FormShowParameter billShowParameter = new FormShowParameter();
        billShowParameter.setFormId("eafc_fr_viewitem");
        billShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        billShowParameter.setCustomParam("voucherId", voucherId);
        this.getView().showForm(billShowParameter);
    }

    /**
     * Rejects more than 1000 ids, e.g. 1001 selected rows, otherwise opens the export dialog with
     * type "PZ" and a close callback handled in closedCallBack.
     */
    private void outPutFile(List<Object> pkIds) {
        if (pkIds.size() > 1000) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("选择数据不能超过1000行",
                            "VoucherFRReportListFormPlugin_3",
                            "eafc-fr",
                            new Object[0]));
            return;
        }
        FormShowParameter exportShowParameter = new FormShowParameter();
        exportShowParameter.setFormId("eafc_export_document");
        exportShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        exportShowParameter.setCustomParam("pkIds", pkIds);
        exportShowParameter.setCustomParam("type", "PZ");
        exportShowParameter.setCloseCallBack(new CloseCallBack(this, "eafc_export_document_close"));
        this.getView().showForm(exportShowParameter);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        if (actionId.equals("eafc_export_document_close")) {
            // The success tip shows only when the export dialog returns the text "export"; any
            // other or null result is ignored.
            if (closedCallBackEvent.getReturnData() != null && "export".equals(closedCallBackEvent.getReturnData().toString())) {
                this.getView().showSuccessNotification(ResManager.loadKDString("下载任务创建成功，用户可进入档案管理-下载管理下可查看"
                        , "BillFRReportFormPlugin_7", "eafc-fr", new Object[0]));
            }
        } else if ("voucher_excelquery".equals(actionId)) {
            // A null result means the Excel dialog closed without ids, so no query is forced.
            Object returnData = closedCallBackEvent.getReturnData();
            if (returnData == null) {
                return;
            }
            Set<Long> voucherQueryIds = (Set<Long>) returnData;
            // The ids must be cached before refresh is invoked, because the refresh's query reads
            // them in beforeQuery, deletes them and filters on them once.
            CACHE.put("voucherQueryIds_" + this.getView().getPageId(), SerializationUtils.serializeToBase64(voucherQueryIds));
            this.getView().invokeOperation("refresh");
        }
    }

    /**
     * Packs the voucher ids, current user, org, form ids and the report's entity id into the
     * parameters of a realtime, concurrently runnable VoucherDownloadTask job, dispatches it under
     * the current user, and returns the id from ScheduleServiceHelper.dispatch.
     */
    private String createExportFileTask(JSONArray voucherIds) {
        String taskId = "0";
        Map<String, Object> taskParams = new HashMap<>();
        taskParams.put(VoucherDownloadTask.PARAM_VOUCHERIDS, voucherIds);
        RequestContext context = RequestContext.get();
        taskParams.put(VoucherDownloadTask.PARAM_OPTUSERID, context.getUserId());
        taskParams.put(VoucherDownloadTask.PARAM_FORMID, "eafc_voucher");
        String billFormId = ((ReportView) this.getView()).getEntityId();
        taskParams.put(VoucherDownloadTask.PARAM_BILL_FORMID, billFormId);
        taskParams.put(VoucherDownloadTask.PARAM_ORG_ID, context.getOrgId());
        String routeAppId = this.getView().getFormShowParameter().getServiceAppId();
        JobInfo jobInfo = new JobInfo();
        jobInfo.setRunByUserId(Long.parseLong(RequestContext.get().getUserId()));
        jobInfo.setAppId(routeAppId);
        jobInfo.setNumber("eafr_voucher_download_task");
        jobInfo.setJobType(JobType.REALTIME);
        jobInfo.setParams(taskParams);
        jobInfo.setTaskClassname(VoucherDownloadTask.class.getName());
        jobInfo.setRunConcurrently(true);
        taskId = ScheduleServiceHelper.dispatch(jobInfo);
        return taskId;
    }

    @Override
    protected void filterContainerInit(FilterContainerInitEvent evt, ReportQueryParam param) {
        super.filterContainerInit(evt, param);
        // Only when both selectdata and arcOrgId are passed does the filter panel get changed.
        Object selectdata = this.getView().getFormShowParameter().getCustomParam("selectdata");
        Object orgId = this.getView().getFormShowParameter().getCustomParam("arcOrgId");
        if (null != selectdata && null != orgId) {
            List<FilterColumn> commonFilterColumns = evt.getCommonFilterColumns();
            for (FilterColumn filterColumn : commonFilterColumns) {
                // Each common filter column whose field name contains "org" defaults to the passed
                // org id; columns with empty combo lists keep only that default.
                if (filterColumn.getFieldName().contains("org")) {
                    filterColumn.setDefaultValue(String.valueOf(orgId));
                    if (filterColumn instanceof CommonFilterColumn) {
                        CommonFilterColumn common = (CommonFilterColumn) filterColumn;
                        List<ComboItem> comboItemList = common.getComboItems();
                        if (comboItemList.isEmpty()) {
                            continue;
                        }
                        // Keeps only the combo items whose numeric value equals the org id, e.g.
                        // org 100 leaves only the item "100"; a non-numeric item value or org id
                        // makes parseLong throw.
                        List<ComboItem> filterItems = comboItemList.stream().filter(item -> {
                            return Long.parseLong(item.getValue()) == Long.parseLong(orgId + "");
                        }).collect(Collectors.toList());
                        common.setComboItems(filterItems);
                    }
                }
            }
        }
    }
}
