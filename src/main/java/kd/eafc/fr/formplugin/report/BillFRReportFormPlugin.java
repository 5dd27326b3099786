/*
 * Drives a bill search report: it sets toolbar visibility by how the form was opened, keeps an
 * isShowVoucher custom query parameter (1 shows extra columns, 2 hides them), fills the bill-name
 * filter from stored bill names and pins org filters to a passed archive org. When the form is
 * opened from a parent view with selectdata, it acts as a picker that returns the selected rows'
 * eafc_bill_fid values to that parent and closes. Row hyperlinks open the bill, its voucher, the
 * file or its storage location. Toolbar items open a batch view, toggle the extra columns, select
 * or clear all rows, or open an export dialog whose close callback reports success. Column
 * visibility is stored as a per-user setting and then the view is refreshed, so it is re-read on
 * refresh.
 */
package kd.eafc.fr.formplugin.report;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.filter.SchemeFilterColumn;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.FilterContainerInitEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.ComboItem;
import kd.bos.login.actions.SerializationUtils;
import kd.bos.mvc.report.ReportView;
import kd.bos.orm.ORM;
import kd.bos.report.ReportList;
import kd.bos.report.events.SortAndFilterEvent;
import kd.bos.servicehelper.user.UserConfigServiceHelper;
import kd.eafc.common.helper.ConfigHelper;
import kd.eafc.common.util.formshow.FormShowUtil;
import kd.eafc.fr.common.AbstractFrReportFormPlugin;

import org.apache.commons.lang3.StringUtils;

public class BillFRReportFormPlugin extends AbstractFrReportFormPlugin implements HyperLinkClickListener {
    /**
     * Shared distributed cache in the "eafc" region, read here only by resetDataCount through a
     * per-user key.
     */
    private final static DistributeSessionlessCache CACHE = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("eafc");

    /**
     * Reads the count stored under "BillReportQueryCount_" plus the user id: a missing or empty
     * value gives 0, "-1" gives null, and any other value is parsed, so "250" gives 250 and a
     * non-numeric value throws NumberFormatException.
     */
    public Integer resetDataCount() {
        String userId = RequestContext.get().getUserId();
        String billReportQueryCount = CACHE.get("BillReportQueryCount_" + userId);
        if (StringUtils.isEmpty(billReportQueryCount)) {
            return 0;
        }
        if ("-1".equals(billReportQueryCount)) {
            return null;
        }
        return Integer.parseInt(billReportQueryCount);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // configurereport is hidden in every case, whether or not the form was opened from a
        // parent view.
        getView().setVisible(false, "configurereport");
        // When parentViewId and selectdata are both present, the form works as a picker: normal
        // actions are hidden and eafc_select_ok is shown. With no parentViewId, eafc_select_ok is
        // hidden. With parentViewId but no selectdata, its visibility is left as it is.
        Object parentViewId = getView().getFormShowParameter().getCustomParam("parentViewId");
        if (null != parentViewId) {
            Object selectdata = getView().getFormShowParameter().getCustomParam("selectdata");
            if (null != selectdata) {
                getView().setVisible(false, "eafc_batch_view");
                getView().setVisible(false, "eafc_show_otherinfo");
                getView().setVisible(false, "exportexcel");
                getView().setVisible(false, "refresh");
                getView().setVisible(false, "configurereport");
                getView().setVisible(false, "close");
                getView().setVisible(true, "eafc_select_ok");
            }
        } else {
            getView().setVisible(false, "eafc_select_ok");
        }
        // The report starts with the extra columns hidden: isShowVoucher is set to 2, and
        // refreshColumn(TRUE) saves that state before the first query.
        Map<String, Object> defaultParam = Maps.newHashMapWithExpectedSize(1);
        defaultParam.put("isShowVoucher", 2);
        getQueryParam().setCustomParam(defaultParam);
        refreshColumn(Boolean.TRUE);
    }

    @Override
    public void beforeQuery(ReportQueryParam queryParam) {
        // isShowVoucher is read before the super call and written back into whatever map the query
        // param holds afterwards, so the chosen value carries over. It defaults to 2 when none was
        // set. If no map exists after the super call, nothing is written.
        Object isShowVoucher = null;
        Map<String, Object> existingCustomParam = queryParam.getCustomParam();
        if (existingCustomParam != null) {
            isShowVoucher = existingCustomParam.get("isShowVoucher");
        }
        super.beforeQuery(queryParam);
        Map<String, Object> newCustomParam = queryParam.getCustomParam();
        if (newCustomParam != null) {
            newCustomParam.put("isShowVoucher", isShowVoucher != null ? isShowVoucher : 2);
        }
    }

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        // 动态设置标题
        e.getFormShowParameter().setCaption(ResManager.loadKDString("单据检索", "BillFRReportFormPlugin_0", "eafc-fr",
                new Object[0]));
    }

    @Override
    public void setSortAndFilter(List<SortAndFilterEvent> allColumns) {
        // After the base setup, every column is made both sortable and filterable.
        super.setSortAndFilter(allColumns);
        for(SortAndFilterEvent event : allColumns){
            event.setFilter(true);
            event.setSort(true);
        }
    }

    @Override
    protected void filterContainerInit(FilterContainerInitEvent contInitEvent,
                                       ReportQueryParam queryParam) {
        super.filterContainerInit(contInitEvent, queryParam);
        List<ComboItem> billNameItems = Lists.newArrayListWithExpectedSize(16);
        List<String> itemNameList = Lists.newArrayList();
        // groupBy on eafc_billname yields each distinct bill name once. try-with-resources closes
        // the DataSet even if reading a row fails.
        try (DataSet queryDataSet = ORM.create().queryDataSet(getClass().getName(), "eafc_bill", "eafc_billname", null).groupBy(new String[]{"eafc_billname"}).finish()) {
            for (Row row : queryDataSet) {
                itemNameList.add(row.getString("eafc_billname"));
            }
        }
        // The unrestricted item always comes first. Blank names from the query are skipped, so
        // only real names follow it.
        ComboItem itemAll = new ComboItem(
                new LocaleString(ResManager.loadKDString("不限", "BillFRReportFormPlugin_1", "eafc-fr",
                        new Object[0])), "");
        billNameItems.add(itemAll);

        for (String itemName : itemNameList) {
            if (StringUtils.isBlank(itemName)) {
                continue;
            }
            ComboItem item = new ComboItem(new LocaleString(itemName), itemName);
            billNameItems.add(item);
        }

        // findFirst().get() throws NoSuchElementException if no scheme filter column has the key
        // eafc_billname. The same item list is then given to both the scheme column and the common
        // column.
        SchemeFilterColumn filterColumn = (SchemeFilterColumn) contInitEvent.getSchemeFilterColumns().stream()
                .filter(v -> StringUtils.equals(v.getKey(), "eafc_billname")).findFirst().get();
        filterColumn.setComboItems(billNameItems);

        CommonFilterColumn commonFilterColumn = (CommonFilterColumn) contInitEvent.getFilterColumn("eafc_billname");
        commonFilterColumn.setComboItems(billNameItems);

        // The org restriction runs after the base filters and the bill-name items are set up.
        filterArcOrg(contInitEvent);
    }


    /**
     * Acts only when both selectdata and arcOrgId were passed. Each common filter column whose
     * field name contains "org" gets the org as its default. Its combo items are then cut to those
     * whose value equals the org as a long, so arcOrgId 100 with items "100" and "200" keeps only
     * "100". A non-numeric item value throws NumberFormatException.
     */
    public void filterArcOrg(FilterContainerInitEvent contInitEvent){
        Object selectdata = getView().getFormShowParameter().getCustomParam("selectdata");
        Object orgId = getView().getFormShowParameter().getCustomParam("arcOrgId");
        if (null == selectdata || null == orgId) {
            return;
        }

        List<FilterColumn> commonFilterColumns = contInitEvent.getCommonFilterColumns();
        for (FilterColumn cFilterColumn : commonFilterColumns) {
            if (!cFilterColumn.getFieldName().contains("org"))
                continue;
            cFilterColumn.setDefaultValue( String.valueOf(orgId));
            if (cFilterColumn instanceof CommonFilterColumn) {
                CommonFilterColumn common = (CommonFilterColumn) cFilterColumn;
                List<ComboItem> comboItemList = common.getComboItems();
                if (comboItemList.isEmpty()) {
                    continue;
                }
                List<ComboItem> filterItems = comboItemList.stream()
                        .filter(item -> Long.parseLong(item.getValue()) == Long.parseLong(orgId + ""))
                        .collect(Collectors.toList());
                common.setComboItems(filterItems);
            }
        }

    }

    /**
     * For eafc_period_v, the last three characters of the first formatted value are dropped, so a
     * ten-character value keeps its first seven. A value shorter than three characters throws
     * StringIndexOutOfBoundsException. Every eafc_store_info cell is displayed as "1".
     */
    public void packageData(PackageDataEvent packageDataEvent) {
        ReportColumn source = (ReportColumn) packageDataEvent.getSource();
        if (source != null) {
            String key = source.getFieldKey();
            if (StringUtils.equals("eafc_period_v", key)) {
                Object[] values = (Object[]) packageDataEvent.getFormatValue();
                if (values == null) {
                    return;
                }
                String parseTime = values[0].toString();
                values[0] = parseTime.substring(0, parseTime.length() - 3);
            }
        }
        ReportColumn column = (ReportColumn) packageDataEvent.getSource();
        if ("eafc_store_info".equals(column.getFieldKey())) {
            packageDataEvent.setFormatValue("1");
        }
    }

    @Override
    public void registerListener(EventObject e) {
        // Hyperlink clicks on reportlistap are routed to hyperLinkClick, and clicks on toolbarap
        // items to itemClick.
        ReportList list = getControl("reportlistap");
        if (list != null) {
            list.addHyperClickListener(this);
        }
        addItemClickListeners("toolbarap");

    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        // When opened from a parent view, links respond only if the billstatus parameter is "3".
        // Otherwise they always respond.
        Object parentViewId = getView().getFormShowParameter().getCustomParam("parentViewId");
        if (null != parentViewId) {
            String billstatus = getView().getFormShowParameter().getCustomParam("billstatus");
            if (!"3".equals(billstatus)) {
                return;
            }
        }
        String key = evt.getFieldName();
        ReportList reportList = (ReportList) evt.getSource();
        // The clicked row's data is fetched by its index. The clicked column key then chooses
        // which identifier opens which form, and any other column does nothing.
        DynamicObject rowData = reportList.getReportModel().getRowData(evt.getRowIndex());
        switch (key) {
            case "eafc_billno_b": // 单据编号
                FormShowUtil.showVoucherOfUuid(rowData.getString("bill_uuid"), getView());
                break;
            case "eafc_vnamenum_v": // 凭证编号
                FormShowUtil.showVoucherOfUuid(rowData.getString("voucher_uuid"), getView());
                break;
            case "eafc_file_code_b": // 档案编号
                FormShowUtil.showVoucherOfId(rowData.getString("eafc_bill_fid"), getView());
                break;
            case "eafc_shelf_location_obj_b": // 库房货位
                Object billFid = rowData.get("eafc_bill_fid");
                FormShowUtil.showStoreManageByBillId(this, billFid.toString());
                break;
            case "eafc_store_info":
                FormShowUtil.showFileLocation(this, rowData.getString("eafc_bill_fid"));
                break;
            default:
                break;
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        ReportList reportList = getView().getControl("reportlistap");
        switch (itemKey) {
            case "eafc_batch_view":
                // Batch view needs between one selected row and the configured maximum
                // (batch_view_max, "500" when empty), so 501 rows under the default are rejected.
                // Selected rows are checked before any ids are collected.
                int[] rows = reportList.getEntryState().getSelectedRows();
                List<Object> pkIds = Lists.newArrayListWithExpectedSize(rows.length);
                // 如果未勾选数据
                if (rows.length == 0) {
                    getView().showTipNotification(
                            ResManager.loadKDString("请勾选要调阅的数据", "BillFRReportFormPlugin_2", "eafc-fr",
                                    new Object[0]));
                    return;
                }
                // 如果勾选数量大于配置的，则提示
                int selectedRowsCount = rows.length;
                String maxSize = ConfigHelper.getValueIfEmpty("batch_view_max", "500");
                if (selectedRowsCount > Integer.parseInt(maxSize)) {
                    getView().showTipNotification(String.format(ResManager.loadKDString("勾选的调阅数据已超过最大数%s，请重新勾选",
                            "AbstractPreListPlugin_23", "eafc-collect", new Object[0]), maxSize));
                    return;
                }
                for (int i = 0; i < rows.length; i++) {
                    // The eafc_bill_fid values are collected in selection order and passed as
                    // voucherId to the batch view form, which opens in a new main tab.
                    pkIds.add(reportList.getReportModel().getRowData(rows[i]).get("eafc_bill_fid"));
                }
                FormShowParameter billShowParameter = new FormShowParameter();
                // 设置页面ID为自定义页面
                billShowParameter.setFormId(FormShowUtil.BATCH_VIEW_FORM);
                // 设置页面样式，最大化页签显示
                billShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                // 自定义参数编号id
                billShowParameter.setCustomParam("voucherId", pkIds);
                billShowParameter.setCustomParam("isVoucherRelation", "1");
                // 打开动态表单
                getView().showForm(billShowParameter);
                break;
            case "eafc_show_otherinfo": // 显示其他信息
                // setCustomParam replaces the whole custom map with this single entry. Value 1
                // with refreshColumn(FALSE) shows the three extra columns, and the hide branch
                // below reverses both.
                Map<String, Object> showParam = Maps.newHashMapWithExpectedSize(1);
                showParam.put("isShowVoucher", 1);
                getQueryParam().setCustomParam(showParam);
                refreshColumn(Boolean.FALSE);
                break;
            case "eafc_hide_otherinfo": // 隐藏其他信息
                Map<String, Object> hideParam = Maps.newHashMapWithExpectedSize(1);
                hideParam.put("isShowVoucher", 2);
                getQueryParam().setCustomParam(hideParam);
                refreshColumn(Boolean.TRUE);
                break;
            // 全选
            case "selectall":
                // Builds indices 1 to totalRecords, shifted up by one from zero-based rows, so 3
                // records give [1, 2, 3].
                int totalRecords = reportList.getTotalRecords();
                int[] array = IntStream.range(0, totalRecords).map(row -> row + 1).toArray();
                reportList.selectRows(array, 1);
                break;
            case "selectall_cancel":
                reportList.clearEntryState();
                break;
            case "eafc_select_ok":
                // Nothing happens when no row is selected. With a parent view, the eafc_bill_fid
                // values of the selected rows go back to the parent in selection order, then this
                // form closes.
                int[] backRows = reportList.getEntryState().getSelectedRows();
                if (backRows.length== 0)
                    return;
                Object parentViewId = getView().getFormShowParameter().getCustomParam("parentViewId");
                if (null != parentViewId ) {
                    Object[] primaryKeyValues = new Object[backRows.length];
                    for (int i = 0; i < backRows.length; i++) {
                        primaryKeyValues[i] = reportList.getReportModel().getRowData(backRows[i]).get("eafc_bill_fid");
                    }
                    getView().returnDataToParent(primaryKeyValues);
                    getView().close();
                }
                break;
            // 导出档案
            case "eafc_output_file":
                // Export needs at least one selected row. The ids of the selected rows are handed
                // to outPutFile, which applies the upper limit.
                int[] outRows = reportList.getEntryState().getSelectedRows();
                List<Object> outPkIds = Lists.newArrayListWithExpectedSize(outRows.length);
                if (outRows.length == 0) {
                    getView().showTipNotification(ResManager.loadKDString("请勾选要下载的数据",
                            "VoucherFRReportListFormPlugin_2", "eafc-fr", new Object[0]));
                    return;
                }
                for (int i = 0; i < outRows.length; i++) {
                    outPkIds.add(reportList.getReportModel().getRowData(outRows[i]).get("eafc_bill_fid"));
                }
                // 选择数据调用
                outPutFile(outPkIds);
                break;
            default:
                break;
        }
    }

    /**
     * More than 1000 ids, for example 1001, are refused with a tip. Otherwise the export form
     * opens as a modal with the ids and type "DY", and its close action id is the one
     * closedCallBack checks for.
     */
    private void outPutFile(List<Object> pkIds) {
        if(pkIds.size() > 1000){
            getView().showTipNotification(ResManager.loadKDString("选择数据不能超过1000行",
                    "BillFRReportFormPlugin_6", "eafc-fr", new Object[0]));
            return;
        }

        FormShowParameter exportParam = new FormShowParameter();
        // 设置页面ID为自定义页面
        exportParam.setFormId("eafc_export_document");
        // 设置页面样式，模态页面
        exportParam.getOpenStyle().setShowType(ShowType.Modal);
        // 自定义参数编号id
        exportParam.setCustomParam("pkIds", pkIds);

        // 单据类型
        exportParam.setCustomParam("type", "DY");
        // 设置回调事件id
        exportParam.setCloseCallBack(new CloseCallBack(this, "eafc_export_document_close"));
        // 打开自定义页面
        getView().showForm(exportParam);
    }

    /**
     * 表单回调
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // A success notice appears only for the export dialog's action id, and only when its
        // return data converts to the string "export".
        super.closedCallBack(closedCallBackEvent);
        // 监听actionId
        String actionId = closedCallBackEvent.getActionId();
        //		 回调事件
        if (actionId.equals("eafc_export_document_close")) {
            if (closedCallBackEvent.getReturnData() != null) {
                if ("export".equals(closedCallBackEvent.getReturnData().toString())) {
                    //					提示成功
                    getView().showSuccessNotification(ResManager.loadKDString("下载任务创建成功，用户可进入档案管理-下载管理下可查看",
                            "BillFRReportFormPlugin_7", "eafc-fr", new Object[0]));
                }
            }
        }
    }

    /**
     * 刷新列
     */
    private void refreshColumn(Boolean hide) {
        // All three column keys share one flag: TRUE hides them and FALSE shows them. The map is
        // Base64-serialised into the user's column setting for this report list before the
        // refresh, so the refresh picks up the new visibility. The cast needs the view to be a
        // ReportView.
        Map<String, Boolean> map = Maps.newHashMapWithExpectedSize(3);
        map.put("eafc_vnamenum_v", hide);
        map.put("eafc_archivenum_v", hide);
        map.put("eafc_period_new_v", hide);
        UserConfigServiceHelper.setSetting(Long.parseLong(RequestContext.get().getUserId()),
                "eafc_fr_bill_report_reportlistap_reportcolumnsmap", SerializationUtils.serializeToBase64(map));
        ReportView view = (ReportView) getView();
        view.refresh();
    }
}
