/*
 * Handles the form side of a report list. It decides toolbar visibility, trims period text, routes
 * link and toolbar clicks, and pins the organisation filter. A caller turns the form into a picker
 * by passing parentViewId and selectdata, and arcOrgId and billstatus further restrict filters and
 * links. These params are read again from the show parameter in each handler, so they stay fixed
 * for the form's life. Picked rows go back to the parent as an array of eafc_bill_fid values, the
 * alias the destroy-list data plugin gives the bill id.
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
 * 会计档案销毁清册 report
 */
public class DestroyListFRReportListFormPlugin extends AbstractFrReportFormPlugin implements HyperLinkClickListener{
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The configure-report item is hidden whatever params were passed.
        this.getView().setVisible(false,new String[]{"configurereport"});
        Object parentViewId = getView().getFormShowParameter().getCustomParam("parentViewId");
        // Picker mode needs both parentViewId and selectdata. With a parent but no selectdata, the
        // confirm button's visibility is not touched.
        if (null != parentViewId){
            Object selectdata = getView().getFormShowParameter().getCustomParam("selectdata");
            if (null != selectdata){
                // These items are hidden in picker mode and eafc_select_ok is shown instead, so
                // ticked rows can be returned to the caller.
                this.getView().setVisible(false,new String[]{"eafc_batch_view"});
                this.getView().setVisible(false,new String[]{SHOW_DETAIL_KEY});
                this.getView().setVisible(false,new String[]{"exportexcel"});
                this.getView().setVisible(false,new String[]{"refresh"});
                this.getView().setVisible(false,new String[]{"eafc_baritemap"});
                this.getView().setVisible(false,new String[]{"close"});
                this.getView().setVisible(true,new String[]{"eafc_select_ok"});
            }
        }else{
            // Without a parent view there is nothing to return rows to, so the confirm button is
            // hidden.
            this.getView().setVisible(false,new String[]{"eafc_select_ok"});
        }

    }

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        // The caption comes from the resource key DestroyListFRReportListFormPlugin_0 in the
        // eafc-fr project.
        e.getFormShowParameter().setCaption(ResManager.loadKDString("会计档案销毁清册检索", "DestroyListFRReportListFormPlugin_0", "eafc-fr", new Object[0]));
    }

    @Override
    public void packageData(PackageDataEvent packageDataEvent) {
        // Only the eafc_period_c column is changed here.
        ReportColumn source = (ReportColumn)packageDataEvent.getSource();
        if (source != null) {
            String key = source.getFieldKey();
            if (StringUtils.equals("eafc_period_c", key)) {
                // 判断会计期间字段，截取会计期间。
                Object[] values = (Object[]) packageDataEvent.getFormatValue();
                // The first formatted value loses its last three characters, so a 7-character
                // value becomes 4 characters. A value shorter than three characters, or a null
                // values[0], makes this throw.
                if(null != values){
                    String parseTime = values[0].toString();
                    values[0] = parseTime.substring(0, parseTime.length() - 3);
                }
            }
        }
    }

    @Override
    public void registerListener(EventObject e){
        // Hyperlinks are hooked only if reportlistap is found, while the toolbarap click listener
        // is always registered.
        ReportList list = this.getControl("reportlistap");
        if (list != null) {
            list.addHyperClickListener(this);
        }
        addItemClickListeners(new String[]{"toolbarap"});
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        // Opened from a parent, links are ignored unless billstatus equals "3". Opened standalone,
        // they are always handled.
        Object parentViewId = getView().getFormShowParameter().getCustomParam("parentViewId");
        if (null != parentViewId){
            String billstatus = getView().getFormShowParameter().getCustomParam("billstatus");
            if (!"3".equals(billstatus)){
                return;
            }
        }
        String key = evt.getFieldName();
        ReportList reportList = (ReportList)evt.getSource();
        DynamicObject rowData = reportList.getReportModel().getRowData(evt.getRowIndex());
        // The id is taken as a string for two of the targets. The period target reads the same
        // field as a long.
        String pkId = rowData.getString("eafc_bill_fid");
        // The clicked field key picks the target form, and any other column does nothing.
        switch (key) {
            case "eafc_period_c":
                FormShowUtil.showSingleFileOfBaseBillId(ResManager.loadKDString("查看详情", "DestroyListFRReportListFormPlugin_1", "eafc-fr", new Object[0]), rowData.getLong("eafc_bill_fid"), this.getView());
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
        ReportList reportList = this.getView().getControl("reportlistap");
        switch (itemKey){
            case "eafc_batch_view":
                // 调阅
                int[] rows = reportList.getEntryState().getSelectedRows();
                List<Object> pkIds = Lists.newArrayListWithExpectedSize(rows.length);
                if (rows.length == 0) {
                    this.getView().showTipNotification(ResManager.loadKDString("请勾选要调阅的数据", "DestroyListFRReportListFormPlugin_2", "eafc-fr", new Object[0]));
                    return;
                }
                int selectedRowsCount = rows.length;
                // The batch_view_max config value, "500" when empty, caps the selection and must
                // be numeric. Ticking 600 rows against the default shows a tip with 500 and opens
                // nothing.
                String maxSize = ConfigHelper.getValueIfEmpty("batch_view_max","500");
                if (selectedRowsCount > Integer.parseInt(maxSize)) {
                    this.getView().showTipNotification(String.format(ResManager.loadKDString("勾选的调阅数据已超过最大数%s，请重新勾选", "AbstractPreListPlugin_23", "eafc-collect", new Object[0]),maxSize));
                    return;
                }
                // Each selected row contributes its eafc_bill_fid, in the order the rows were
                // selected.
                for (int i = 0; i < rows.length; i++) {
                    pkIds.add(reportList.getReportModel().getRowData(rows[i]).get("eafc_bill_fid"));
                }
                FormShowParameter billShowParameter = new FormShowParameter();
                billShowParameter.setFormId(FormShowUtil.BATCH_VIEW_FORM);
                billShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                // The id list travels to the batch view form under voucherId, opened as a new main
                // tab.
                billShowParameter.setCustomParam("voucherId", pkIds);
                this.getView().showForm(billShowParameter);
                break;
            case "selectall":
                int totalRecords = reportList.getTotalRecords();
                // Produces indices starting at 1. For example, totalRecords 4 gives {1, 2, 3, 4},
                // and 0 gives an empty array.
                int[] array = IntStream.range(0, totalRecords).map(i -> i + 1).toArray();
                reportList.selectRows(array,1);
                break;
            case "selectall_cancel":
                // Drops every current selection in the grid.
                reportList.clearEntryState();
                break;
            case "eafc_select_ok":
                int[] backRows = reportList.getEntryState().getSelectedRows();
                // No selection means a silent return, and the form stays open.
                if(backRows.length == 0){
                    return;
                }
                Object parentViewId = getView().getFormShowParameter().getCustomParam("parentViewId");
                // Only with a parent view are the ids returned and the form closed. Otherwise
                // nothing happens.
                if (null != parentViewId){
                    Object[] primaryKeyValues = new Object[backRows.length];
                    for (int i = 0; i < backRows.length; i++) {
                        primaryKeyValues[i] = reportList.getReportModel().getRowData(backRows[i]).get("eafc_bill_fid");
                    }
                    // The ids go to the parent first, then the view closes, and the order follows
                    // the selected rows.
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
        // The inherited filter setup runs before the org column is adjusted, which happens only
        // when selectdata and arcOrgId are both given.
        super.filterContainerInit(evt,param);
        Object selectdata = getView().getFormShowParameter().getCustomParam("selectdata");
        Object orgId = getView().getFormShowParameter().getCustomParam("arcOrgId");
        if (null!= selectdata && null!= orgId){
            List<FilterColumn> commonFilterColumns = evt.getCommonFilterColumns();
            for (FilterColumn filterColumn : commonFilterColumns) {
                // The match is a substring test, so every common filter whose name contains "org"
                // gets arcOrgId as its default.
                if (filterColumn.getFieldName().contains("org")){
                    filterColumn.setDefaultValue(String.valueOf(orgId));
                    if (filterColumn instanceof CommonFilterColumn){
                        CommonFilterColumn common = (CommonFilterColumn) filterColumn;
                        List<ComboItem> comboItemList = common.getComboItems();
                        // A filter with no combo items keeps only its new default.
                        if (comboItemList.isEmpty()){
                            continue;
                        }
                        // The options shrink to those whose numeric value equals arcOrgId. For
                        // example, arcOrgId 7 with items "7", "8" and "9" keeps only "7". A value
                        // that is not a long makes parseLong throw.
                        List<ComboItem> filterItems = comboItemList.stream().filter(item -> Long.parseLong(item.getValue()) == Long.parseLong(orgId+"")).collect(Collectors.toList());
                        common.setComboItems(filterItems);
                    }
                }
            }

        }

    }
}
