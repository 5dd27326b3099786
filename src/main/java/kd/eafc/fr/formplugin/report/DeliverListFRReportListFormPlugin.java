/*
 * Controls how a report list form behaves. It sets toolbar visibility, shortens the period text,
 * turns hyperlink and toolbar clicks into other forms, and restricts the organisation filter. The
 * custom params parentViewId, selectdata, arcOrgId and billstatus decide whether the form runs as
 * a plain report or as a row picker, and each handler reads them again rather than storing them.
 * In picker mode the user ticks rows, and eafc_select_ok passes each row's eafc_bill_fid back to
 * the parent view and then closes the form.
 */
package kd.eafc.fr.formplugin.report;

import com.google.common.collect.Lists;

import java.util.EventObject;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.FilterContainerInitEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.ComboItem;
import kd.bos.report.ReportList;
import kd.eafc.common.helper.ConfigHelper;
import kd.eafc.common.util.formshow.FormShowUtil;
import kd.eafc.fr.common.AbstractFrReportFormPlugin;

import org.apache.commons.lang3.StringUtils;

/**
 * 会计档案移交清册 report
 */
public class DeliverListFRReportListFormPlugin extends AbstractFrReportFormPlugin implements HyperLinkClickListener{
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The report configuration button is hidden in every mode, before any custom param is
        // checked.
        this.getView().setVisible(false,new String[]{"configurereport"});
        // parentViewId marks the form as opened by another view, and selectdata also marks it as a
        // row picker.
        Object parentViewId = getView().getFormShowParameter().getCustomParam("parentViewId");
        if (null != parentViewId){
            Object selectdata = getView().getFormShowParameter().getCustomParam("selectdata");
            if (null != selectdata){
                // In picker mode these browsing and export items are hidden and eafc_select_ok is
                // shown, which hands the ticked rows back to the parent.
                this.getView().setVisible(false,new String[]{"eafc_batch_view"});
                this.getView().setVisible(false,new String[]{SHOW_DETAIL_KEY});
                this.getView().setVisible(false,new String[]{"exportexcel"});
                this.getView().setVisible(false,new String[]{"refresh"});
                this.getView().setVisible(false,new String[]{"eafc_baritemap"});
                this.getView().setVisible(false,new String[]{"close"});

                this.getView().setVisible(true,new String[]{"eafc_select_ok"});
            }
        }else{
            // Standalone use hides the confirm button. When parentViewId is set but selectdata is
            // not, its visibility is left unchanged.
            this.getView().setVisible(false,new String[]{"eafc_select_ok"});
        }
    }

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        // The caption is a localised string with resource key DeliverListFRReportListFormPlugin_0,
        // set before the form opens.
        e.getFormShowParameter().setCaption(ResManager.loadKDString("会计档案移交清册检索", "DeliverListFRReportListFormPlugin_0", "eafc-fr", new Object[0]));
    }

    @Override
    public void packageData(PackageDataEvent packageDataEvent) {
        // Only cells of the eafc_period_c column are rewritten, and other columns keep the
        // platform's formatting.
        ReportColumn source = (ReportColumn)packageDataEvent.getSource();
        if (source != null) {
            String key = source.getFieldKey();
            if (StringUtils.equals("eafc_period_c", key)) {
                // 判断会计期间字段，截取会计期间。
                Object[] values = (Object[]) packageDataEvent.getFormatValue();
                // The last three characters of the first formatted value are dropped in place, so
                // a 10-character value keeps its first 7. values[0] must be non-null and at least
                // three characters long, or the call throws.
                if(null != values){
                    String parseTime = values[0].toString();
                    values[0] = parseTime.substring(0, parseTime.length() - 3);
                }
            }
        }
    }

    @Override
    public void registerListener(EventObject e){
        // The hyperlink listener is attached only when the reportlistap control exists, while
        // toolbar clicks on toolbarap are routed to itemClick either way.
        ReportList list = this.getControl("reportlistap");
        if (list != null) {
            list.addHyperClickListener(this);
        }
        addItemClickListeners(new String[]{"toolbarap"});
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        // When opened from a parent view, links do nothing unless the billstatus param is exactly
        // the string "3". Standalone use always follows links.
        Object parentViewId = getView().getFormShowParameter().getCustomParam("parentViewId");
        if (null != parentViewId) {
            String billstatus = getView().getFormShowParameter().getCustomParam("billstatus");
            if (!"3".equals(billstatus)) {
                return;
            }
        }
        String key = evt.getFieldName();
        ReportList reportList = (ReportList) evt.getSource();
        DynamicObject rowData = reportList.getReportModel().getRowData(evt.getRowIndex());
        // eafc_bill_fid is read here as a string for the batch-view and storage links. The period
        // link reads it again as a long.
        String pkId = rowData.getString("eafc_bill_fid");
        // Dispatch is by the clicked column's field key, and columns not listed fall through
        // without opening anything.
        switch (key) {
            case "eafc_period_c":
                FormShowUtil.showSingleFileOfBaseBillId(ResManager.loadKDString("查看详情", "DeliverListFRReportListFormPlugin_1", "eafc-fr", new Object[0]), rowData.getLong("eafc_bill_fid"), this.getView());
                break;
            case "eafc_file_code_c":
                FormShowUtil.showBatchViewByBillId(this, pkId);
                break;
            case "eafc_shelf_location_obj_c":
                FormShowUtil.showStoreManageByBillId(this, pkId);
                break;
            default:
                break;
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        ReportList reportList = getView().getControl("reportlistap");
        switch (itemKey) {
            case "eafc_batch_view":
                // 调阅
                int[] rows = reportList.getEntryState().getSelectedRows();
                List<Object> pkIds = Lists.newArrayListWithExpectedSize(rows.length);
                if (rows.length == 0) {
                    this.getView().showTipNotification(ResManager.loadKDString("请勾选要调阅的数据", "DeliverListFRReportListFormPlugin_2", "eafc-fr", new Object[0]));
                    return;
                }
                int selectedRowsCount = rows.length;
                // The limit comes from the config key batch_view_max, defaults to "500", and must
                // parse as an int. With the default, 500 ticked rows pass and 501 are refused with
                // a tip naming 500.
                String maxSize = ConfigHelper.getValueIfEmpty("batch_view_max","500");
                if (selectedRowsCount > Integer.parseInt(maxSize)) {
                    this.getView().showTipNotification(String.format(ResManager.loadKDString("勾选的调阅数据已超过最大数%s，请重新勾选", "AbstractPreListPlugin_23", "eafc-collect", new Object[0]),maxSize));
                    return;
                }
                // Ids are collected in selection order from each row's eafc_bill_fid.
                for (int i = 0; i < rows.length; i++) {
                    pkIds.add(reportList.getReportModel().getRowData(rows[i]).get("eafc_bill_fid"));
                }
                FormShowParameter billShowParameter = new FormShowParameter();
                billShowParameter.setFormId(FormShowUtil.BATCH_VIEW_FORM);
                billShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                // The batch view form gets the id list under the voucherId param and opens in a
                // new main tab.
                billShowParameter.setCustomParam("voucherId", pkIds);
                this.getView().showForm(billShowParameter);
                break;
            case "selectall":
                int totalRecords = reportList.getTotalRecords();
                // Builds the indices 1 through totalRecords. For example, 3 records give {1, 2,
                // 3}, and zero records give an empty array.
                int[] array = IntStream.range(0, totalRecords).map(i -> i + 1).toArray();
                reportList.selectRows(array, 1);
                break;
            case "selectall_cancel":
                // Clears the grid's selection state.
                reportList.clearEntryState();
                break;
            case "eafc_select_ok":
                int[] backRows = reportList.getEntryState().getSelectedRows();
                // An empty selection returns silently, with no tip and without closing.
                if(backRows.length == 0){
                    return;
                }
                Object parentViewId = getView().getFormShowParameter().getCustomParam("parentViewId");
                // Ids are returned, and the form closed, only when a parent view exists. Otherwise
                // the click has no effect.
                if (null != parentViewId){
                    Object[] primaryKeyValues = new Object[backRows.length];
                    for (int i = 0; i < backRows.length; i++) {
                        primaryKeyValues[i] = reportList.getReportModel().getRowData(backRows[i]).get("eafc_bill_fid");
                    }
                    // The array follows selected-row order and is handed over before the view
                    // closes.
                    this.getView().returnDataToParent(primaryKeyValues);
                    this.getView().close();
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void filterContainerInit(FilterContainerInitEvent evt,ReportQueryParam param){
        // The base filter setup runs first. The org filter is pinned only when both the selectdata
        // and arcOrgId params are present.
        super.filterContainerInit(evt,param);
        Object selectdata = getView().getFormShowParameter().getCustomParam("selectdata");
        Object orgId = getView().getFormShowParameter().getCustomParam("arcOrgId");
        if (null!= selectdata && null!= orgId){
            List<FilterColumn> commonFilterColumns = evt.getCommonFilterColumns();
            for (FilterColumn filterColumn : commonFilterColumns) {
                // Any common filter whose field name contains "org" matches, not only an exact org
                // field, and each one gets arcOrgId as its default.
                if (filterColumn.getFieldName().contains("org")){
                    filterColumn.setDefaultValue(String.valueOf(orgId));
                    if (filterColumn instanceof CommonFilterColumn){
                        CommonFilterColumn common = (CommonFilterColumn) filterColumn;
                        List<ComboItem> comboItemList = common.getComboItems();
                        // Filters with no combo items keep just the default value.
                        if (comboItemList.isEmpty()){
                            continue;
                        }
                        // Combo items are cut to those whose value equals arcOrgId as a number.
                        // For example, arcOrgId 100 with items "100" and "200" leaves only "100".
                        // Every item value and the id must parse as long, or NumberFormatException
                        // is thrown.
                        List<ComboItem> filterItems = comboItemList.stream().filter(item -> Long.parseLong(item.getValue()) == Long.parseLong(orgId+"")).collect(Collectors.toList());
                        common.setComboItems(filterItems);
                    }
                }
            }

        }

    }
}
