/*
 * Drives a voucher list that only ever shows vouchers of one data status, either as a standalone
 * search page or as a picker opened by another page. Custom parameters set the mode: parentViewId
 * marks picker use, and selectdata together with orgId also restricts the rows and the
 * organization filter to one organization. Toolbar items do one of four things: switch between
 * showing and hiding non-header columns, open selected vouchers read-only in a new tab, return
 * selected keys to the parent, or dispatch an asynchronous download job. Which viewer form opens a
 * voucher depends on a global parameter read by getUnifiedAccessSwitch.
 */
package kd.eafc.fr.formplugin.voucher;

import com.alibaba.fastjson.JSONArray;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.ColumnDesc;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.IListView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;
import kd.eafc.common.constant.base.EafcBaseBillConstant;
import kd.eafc.common.plugin.AbstractCommonListPlugin;
import kd.eafc.common.util.CollectionUtil;
import kd.eafc.common.util.DateUtils;
import kd.eafc.fr.task.VoucherDownloadTask;

import org.apache.commons.lang.StringUtils;

/**
 * 凭证检索
 */
public class VoucherRetrievalListPlugin extends AbstractCommonListPlugin {
    private static final Log logger = LogFactory.getLog(VoucherRetrievalListPlugin.class);

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        FormShowParameter formShowParameter = e.getFormShowParameter();
        // The caption is replaced with a localized title before the form opens.
        formShowParameter.setCaption(ResManager.loadKDString("凭证检索", "VoucherRetrievalListPlugin_0", "eafc-fr", new Object[0]));
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registers click listeners for the two column-toggle toolbar items.
        this.addItemClickListeners("eafc_baritemap3","eafc_baritemap2");
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);

        ListView listView = (ListView) this.getView();
    }
    public void setFilter(SetFilterEvent e) {
        // Every query is limited to the VAR_5 data status, whatever the user filters on.
        e.addCustomQFilter(new QFilter("eafc_data_stauts", "=",EafcBaseBillConstant.DataStauts.VAR_5.getValue()));
        Object selectdata = this.getView().getFormShowParameter().getCustomParam("selectdata");
        Object orgId = this.getView().getFormShowParameter().getCustomParam("orgId");
        // The organization restriction applies only when both selectdata and orgId are passed;
        // either one alone leaves all organizations visible.
        if (null != selectdata && null != orgId) {
            e.addCustomQFilter(new QFilter("eafc_arcorg","=",orgId));
        }
        // Rows are sorted by organization, then newest period first, then voucher type, prefix and
        // sequence.
        e.setOrderBy("eafc_arcorg,eafc_period desc,eafc_voucher_type,eafc_voucher_prefix,eafc_voucher_seq");
    }

    @Override
    public void itemClick(ItemClickEvent evt) {

        super.itemClick(evt);

        // eafc_baritemap2 and eafc_baritemap3 act as a toggle pair. eafc_baritemap2 shows all
        // columns and swaps to eafc_baritemap3. eafc_baritemap3 hides the non-header columns and
        // swaps back.
        if(StringUtils.equals("eafc_baritemap2", evt.getItemKey())){
            this.getView().setVisible(true, "eafc_baritemap3");
            this.getView().setVisible(false, "eafc_baritemap2");
            // 刷新列表
            this.setControlView(true);
        }
        // Export builds an asynchronous download job from the currently selected rows.
        if (StringUtils.equals("eafc_output_file", evt.getItemKey())) {
            outPutFile();
        }
        // The refresh item also returns the list to the header-only column view, the same as
        // eafc_baritemap3.
        if(StringUtils.equals("eafc_baritemap3", evt.getItemKey()) || StringUtils.equals("eafc_refresh", evt.getItemKey())){
            this.getView().setVisible(false, "eafc_baritemap3");
            this.getView().setVisible(true, "eafc_baritemap2");
            { // 刷新列表
                this.setControlView(false);
            }
        }
        if (StringUtils.equals("eafc_baritemap", evt.getItemKey())) {
            IListView lv = (IListView) this.getView();
            ListSelectedRowCollection rows  = lv.getSelectedRows();
            // More than 100 selected rows are refused; for example, 101 rows show the tip and open
            // nothing.
            if (rows.size() > 100) {
                this.getView().showTipNotification(ResManager.loadKDString("一次勾选不能超过10条数据", "VoucherRetrievalListPlugin_1", "eafc-fr", new Object[0]));
                return ;
            }
            // Primary keys are passed as strings, matching the single-voucher path in
            // billListHyperLinkClick.
            List<String> voucherIdList = new ArrayList<>();
            for (ListSelectedRow row : rows) {
                voucherIdList.add(row.getPrimaryKeyValue().toString());
            }
            // 打开凭证界面
            FormShowParameter billShowParameter = new FormShowParameter();
            // 判断凭证草稿、凭证是否启用统一接入表单
            billShowParameter.setFormId(StringUtils.equals(this.getUnifiedAccessSwitch(), "1") ? "eafc_voucher_view" : "eafc_voucher_details");
            //设置打开方式为主界面新标签页
            billShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            //设置样式为只读
            billShowParameter.setStatus(OperationStatus.VIEW);
            //传入凭证ID
            billShowParameter.setCustomParam("voucherId",voucherIdList);
            // All selected voucher IDs go to one viewer form through the voucherId parameter, not
            // one tab per voucher.
            this.getView().showForm(billShowParameter);
        }
        if (StringUtils.equals("eafc_select_ok", evt.getItemKey())) {
            // This is the picker confirmation. With no selection nothing happens, and without
            // parentViewId nothing is returned and the page stays open.
            ListSelectedRowCollection selectedRows = ((IListView) this.getView()).getSelectedRows();
            if(CollectionUtils.isEmpty(selectedRows)){
                return;
            }
            Object parentViewId = this.getView().getFormShowParameter().getCustomParam("parentViewId");
            if (null != parentViewId) {
                // The selected primary keys are returned to the parent as an array before the page
                // closes.
                Object[] returnData = selectedRows.getPrimaryKeyValues();
                this.getView().returnDataToParent(returnData);
                // 关闭页面
                this.getView().close();
            }
        }
    }
    private void outPutFile() {
        ListSelectedRowCollection selectedRows = this.getSelectedRows();
        Object[] voucherIds = selectedRows.getPrimaryKeyValues();

        // Up to 50000 selected rows are accepted. Because the job runs asynchronously, the success
        // message only means the task was dispatched.
        if(voucherIds.length > 50000){
            this.getView().showTipNotification(ResManager.loadKDString("选择数据不能超过50000行", "VoucherRetrievalListPlugin_2", "eafc-fr", new Object[0]));
            return;
        }
        // 下载明细 - 异步导出文件
        this.createExportFileTask(voucherIds);
        this.getView().showSuccessNotification(ResManager.loadKDString("下载任务创建成功，用户可进入档案管理-下载管理下可查看", "VoucherRetrievalListPlugin_3", "eafc-fr", new Object[0]));
    }
    /**
     * 异步创建单据下载任务
     */
    private String createExportFileTask(Object[] voucherIds) {
        Map<String, Object> taskParams = new HashMap<>();
        // 任务按 JSON 数组读取凭证 id，并按 type 与 radiogroupfield 组织文件（与下载文件界面的默认一致）
        JSONArray voucherArr = new JSONArray();
        // Primary keys are converted to Long values before going into the array the task reads.
        voucherArr.addAll(CollectionUtil.convertToLongList(Arrays.asList(voucherIds)));
        taskParams.put(VoucherDownloadTask.PARAM_VOUCHERIDS, voucherArr);
        taskParams.put("type", "PZ");
        taskParams.put("radiogroupfield", "1");
        RequestContext context = RequestContext.get();
        // The requesting user, form IDs and current organization travel with the job as
        // parameters.
        taskParams.put(VoucherDownloadTask.PARAM_OPTUSERID, context.getUserId());
        taskParams.put(VoucherDownloadTask.PARAM_FORMID, "eafc_voucher");
        String billFormId = ((IListView)this.getView()).getBillFormId();
        taskParams.put(VoucherDownloadTask.PARAM_BILL_FORMID, billFormId);
        taskParams.put(VoucherDownloadTask.PARAM_ORG_ID, context.getOrgId());
        // The job is dispatched under the app that served this list.
        String routeAppId = this.getView().getFormShowParameter().getServiceAppId();


        JobInfo jobInfo = new JobInfo();
        // The job runs as the current user; the user ID string is parsed to a long for the job.
        jobInfo.setRunByUserId(Long.parseLong(RequestContext.get().getUserId()));
        jobInfo.setAppId(routeAppId);
        jobInfo.setNumber("eafr_voucher_download_task");
        jobInfo.setJobType(JobType.REALTIME);
        jobInfo.setParams(taskParams);
        jobInfo.setTaskClassname(VoucherDownloadTask.class.getName());
        // 可并发
        jobInfo.setRunConcurrently(true);

        // Returns the dispatch result, which outPutFile does not use.
        return ScheduleServiceHelper.dispatch(jobInfo);
    }
    /**
     * Sets toolbar visibility by mode. Standalone use hides the picker confirm button. Picker mode
     * hides the open-voucher button, and when selectdata is also present it hides the toggle,
     * export and refresh items as well, leaving confirm visible.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        // 默认样式为列表过滤
        this.getView().setVisible(false, "eafc_baritemap3");

        Object parentViewId = this.getView().getFormShowParameter().getCustomParam("parentViewId");
        if (null != parentViewId) {
            this.getView().setVisible(false, "eafc_baritemap");
            Object selectdata = this.getView().getFormShowParameter().getCustomParam("selectdata");
            if (null != selectdata) {
                this.getView().setVisible(false, "eafc_appraise_but");
                this.getView().setVisible(true, "eafc_select_ok");
                this.getView().setVisible(false, "eafc_baritemap1");
                this.getView().setVisible(false, "eafc_baritemap2");
                this.getView().setVisible(false, "eafc_baritemap3");
                this.getView().setVisible(false, "eafc_output_file");
                this.getView().setVisible(false, "eafc_refresh");
            }
        } else {
            this.getView().setVisible(false, "eafc_select_ok");
        }

    }
    /**
     * Whenever the filter container initializes, the list resets to header-only columns with the
     * show toggle visible. In organization-restricted picker mode, the toggle is then hidden and
     * organization filters are narrowed to the passed orgId.
     */
    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);

        this.getView().setVisible(false, "eafc_baritemap3");
        this.getView().setVisible(true, "eafc_baritemap2");
        this.setControlView(false);

        Object selectdata = this.getView().getFormShowParameter().getCustomParam("selectdata");
        Object orgId = this.getView().getFormShowParameter().getCustomParam("orgId");
        if (null != selectdata && null != orgId) {
            // 匹配组织
            this.getView().setVisible(false, "eafc_baritemap2");
            List<FilterColumn> commonFilterColumns = args.getCommonFilterColumns();
            for (FilterColumn filterColumn : commonFilterColumns) {
                // Any common filter whose field name contains org gets orgId as its default value.
                if (filterColumn.getFieldName().contains("org") || filterColumn.getFieldName().contains("eafc_org")) {
                    filterColumn.setDefaultValue(String.valueOf(orgId));
                    if (filterColumn instanceof CommonFilterColumn) {
                        CommonFilterColumn common = (CommonFilterColumn) filterColumn;
                        List<ComboItem> comboItemList = common.getComboItems();
                        // Columns without combo items keep only the default value and are not
                        // narrowed further.
                        if (comboItemList.isEmpty()) continue;
                        // Only combo items whose numeric value equals orgId remain; for example,
                        // orgId 100 keeps the item valued "100" and drops every other
                        // organization. Both sides are parsed with Long.parseLong, so each item
                        // value must be numeric.
                        List<ComboItem> filterItems = comboItemList.stream()
                                .filter(item -> Long.parseLong(item.getValue()) == Long.parseLong(orgId + ""))
                                .collect(Collectors.toList());
                        common.setComboItems(filterItems);
                    }
                }
            }
        }
    }

    /**
     * In picker mode the voucher number link acts only when billstatus is "3"; otherwise the
     * method returns without cancelling the click.
     */
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        Object parentViewId = this.getView().getFormShowParameter().getCustomParam("parentViewId");
        if (null != parentViewId) {
            String billstatus = this.getView().getFormShowParameter().getCustomParam("billstatus");
            if (!"3".equals(billstatus)) {
                return;
            }
        }

        String fieldName = args.getFieldName();
        switch (fieldName) {
            case "eafc_vouchernum": {
                ListSelectedRowCollection selectedRows = ((ListView) this.getView()).getSelectedRows();
                // Picks the selected row whose row key equals the clicked row index, so the
                // clicked row has to be among the selected rows for get() to return a value.
                Object voucherId = selectedRows.stream().filter(v -> v.getRowKey() == args.getRowIndex()).map(v -> v.getPrimaryKeyValue()).findFirst().get();
                // 打开凭证界面
                FormShowParameter billShowParameter = new FormShowParameter();
                // 判断凭证草稿、凭证是否启用统一接入表单
                billShowParameter.setFormId(StringUtils.equals(this.getUnifiedAccessSwitch(), "1") ? "eafc_voucher_view" : "eafc_voucher_details");
                //设置打开方式为主界面新标签页
                billShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                //设置样式为只读
                billShowParameter.setStatus(OperationStatus.VIEW);
                //传入凭证ID
                billShowParameter.setCustomParam("voucherId", Collections.singletonList(voucherId.toString()));
                this.getView().showForm(billShowParameter);

                // Cancelling stops the default hyperlink action once the viewer form has been
                // opened.
                args.setCancel(true);
                break;
            }
            default:
                break;
        }


    }
    /**
     * Reformats period cells: a first value longer than 3 characters is parsed as a date and shown
     * as yyyy-MM. Null or shorter values are left as they are.
     */
    public void packageData(PackageDataEvent e) {
        ColumnDesc column  = (ColumnDesc)e.getSource();
        if(column != null && StringUtils.equals("eafc_period",column.getFieldKey())){
            // The first element of the formatted value array holds the display text that gets
            // replaced.
            Object[] values = (Object[])e.getFormatValue();
            if(values[0] != null && values[0].toString().length() > 3){
                String parseTime= values[0].toString();
                values[0] = DateUtils.formatDate(DateUtils.parseDate(parseTime),"yyyy-MM");
            }
        }
    }

    /**
     * true passes 63 and false passes 0 to setVisible on each non-header column, so header fields
     * stay visible in both states; the list control is then redrawn.
     */
    public void setControlView(boolean isShow) {
        int show = isShow ? 63 : 0;
        BillList billList  = this.getControl("billlistap");
        List<IListColumn> columns = billList.getShowListColumns();
        for (IListColumn column : columns) {
            boolean isHeader = column.isHeaderField();
            if (!isHeader) {
                column.setVisible(show);
            }
        }
        getView().updateView("billlistap");
    }

    /**
     * 获取“是否启用统一接入表单界面参数”
     */
    private String getUnifiedAccessSwitch() {
        // Reads the unified_access_switch row from cached global params. A missing row yields "2",
        // which callers treat like any value other than "1", opening eafc_voucher_details.
        QFilter qFilter = new QFilter("eafc_configkey", "=", "unified_access_switch");
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache("eafc_global_params", qFilter.toArray());
        if (null != dynamicObject) {
            // 获取相应列的值
            return dynamicObject.getString("eafc_configvalue");
        }
        return "2";
    }
}
