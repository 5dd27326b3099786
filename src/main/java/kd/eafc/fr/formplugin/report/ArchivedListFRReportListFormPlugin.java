/*
 * Drives a report list screen that runs either on its own or as a picker opened by another view,
 * which passes a parentViewId custom parameter. afterCreateNewData sets toolbar visibility from
 * parentViewId and selectdata, and registerListener routes report hyperlinks to hyperLinkClick and
 * toolbar clicks to itemClick. Every action is keyed on each row's eafc_bill_fid value. A link
 * opens a detail, batch or storage form for one row, batch view opens a tab for the selected rows,
 * and the confirm button hands the selected keys back to the parent view. In picker mode
 * filterContainerInit pins the org filters to a passed arcOrgId, and packageData trims the text
 * shown in the period column.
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
 * @Description: 会计档案保管清册报表列表表单插件
 */
public class ArchivedListFRReportListFormPlugin extends AbstractFrReportFormPlugin implements HyperLinkClickListener {

    /**
     * configurereport is hidden in every mode. Without parentViewId only the confirm button
     * eafc_select_ok is also hidden. With both parentViewId and selectdata, the batch view,
     * detail, export, refresh, eafc_baritemap and close items are hidden and only the confirm
     * button is shown. With parentViewId but no selectdata, nothing else changes.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        getView().setVisible(false, "configurereport");
        Object parentViewId = getView().getFormShowParameter().getCustomParam("parentViewId");
        if(null != parentViewId){
	        Object selectdata = getView().getFormShowParameter().getCustomParam("selectdata");
	        if(null != selectdata){
	    		getView().setVisible(false, "eafc_batch_view");
	    		getView().setVisible(false, SHOW_DETAIL_KEY);
	    		getView().setVisible(false, "exportexcel");
	    		getView().setVisible(false, "refresh");
	    		getView().setVisible(false, "eafc_baritemap");
	    		getView().setVisible(false, "close");
	    		getView().setVisible(true, "eafc_select_ok");
	        }
        }else{
        	getView().setVisible(false, "eafc_select_ok");
        }
    }

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        e.getFormShowParameter().setCaption(ResManager.loadKDString("会计档案保管清册检索", "ArchivedListFRReportListFormPlugin_0", "eafc-fr", new Object[0]));
    }

    @Override
    public void packageData(PackageDataEvent packageDataEvent) {
        // Runs for each formatted cell and alters only the eafc_period_c column; a null source or
        // a null format value leaves the cell unchanged.
        ReportColumn source = (ReportColumn) packageDataEvent.getSource();
        if(source != null) {
            String key = source.getFieldKey();
            if (StringUtils.equals("eafc_period_c", key)) {
                Object[] values = (Object[])packageDataEvent.getFormatValue();
                if(null != values){ // 去除凭证日期秒数显示
                    // Only the first element of the format array is rewritten, and its text must
                    // be at least three characters long, or substring throws.
                    String parseTime = values[0].toString();
                    // Drops the last three characters, so a time shown as hh:mm:ss becomes hh:mm.
                    values[0] = parseTime.substring(0, parseTime.length() - 3);
                }
            }
        }
    }

    @Override
    public void registerListener(EventObject e) {
        // The hyperlink listener is added only when the reportlistap control exists, while toolbar
        // clicks reach itemClick through the toolbarap registration.
        ReportList list = getControl("reportlistap");
        if (list != null) {
            list.addHyperClickListener(this);
        }
        this.addItemClickListeners("toolbarap");
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        //单据列表弹框回选数据
        Object parentViewId = getView().getFormShowParameter().getCustomParam("parentViewId");
        // In picker mode links do nothing unless the billstatus custom parameter equals "3";
        // outside picker mode they always respond.
        if(null != parentViewId){
            String billstatus = getView().getFormShowParameter().getCustomParam("billstatus");
            if(!"3".equals(billstatus)){
                return;
            }
        }
        String key = evt.getFieldName();
        ReportList reportList = (ReportList) evt.getSource();
        DynamicObject rowData = reportList.getReportModel().getRowData(evt.getRowIndex());
        // Each link target uses this row's eafc_bill_fid, read as a string for the batch and
        // storage forms and as a long for the file detail form.
        String pkId = rowData.getString("eafc_bill_fid");
        // Any column without a case falls into default and does nothing.
        switch (key) {
            case "eafc_period_c": // 点击期间弹出归档文件表单
                FormShowUtil.showSingleFileOfBaseBillId(ResManager.loadKDString("查看详情", "ArchivedListFRReportListFormPlugin_1", "eafc-fr", new Object[0]), rowData.getLong("eafc_bill_fid"), getView());
                break;
            case "eafc_file_code_c": // 点击档案编号弹出批次表单
                FormShowUtil.showBatchViewByBillId(this,pkId);
                break;
            case "eafc_shelf_location_obj_c": // 点击档案库位信息跳转存放管理库位表单
                FormShowUtil.showStoreManageByBillId(this,pkId);
                break;
            default:
                break;
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        ReportList reportList = this.getView().getControl("reportlistap");
        switch (itemKey) {
            case "eafc_batch_view": // 批量调阅
                // These are row indices from the list's entry state, and each one is turned into
                // its eafc_bill_fid below.
                int[] rows = reportList.getEntryState().getSelectedRows();
                List<Object> pkIds = Lists.newArrayListWithExpectedSize(rows.length);
                // With no rows selected a tip is shown and no form opens.
                if(rows.length == 0){
                    this.getView().showTipNotification(ResManager.loadKDString("请勾选要调阅的数据", "ArchivedListFRReportListFormPlugin_2", "eafc-fr", new Object[0]));
                    return;
                }
                int selectedRowsCount = rows.length;
                // The cap comes from the batch_view_max setting and falls back to "500", so by
                // default 500 selected rows pass and 501 are refused with a tip that quotes the
                // cap. A non-numeric setting makes Integer.parseInt throw.
                String maxSize = ConfigHelper.getValueIfEmpty("batch_view_max", "500");
                if (selectedRowsCount > Integer.parseInt(maxSize)){
                    this.getView().showTipNotification(String.format(ResManager.loadKDString("勾选的调阅数据已超过最大数%s，请重新勾选", "AbstractPreListPlugin_23", "eafc-collect", new Object[0]), maxSize));
                    return;
                }
                for (int i = 0; i < rows.length; i++) {
                    pkIds.add(reportList.getReportModel().getRowData(rows[i]).get("eafc_bill_fid"));
                }
                // The batch view form opens in a new main tab and receives the collected keys, in
                // selection order, as the voucherId custom parameter.
                FormShowParameter billShowParameter = new FormShowParameter();
                billShowParameter.setFormId(FormShowUtil.BATCH_VIEW_FORM);
                billShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                billShowParameter.setCustomParam("voucherId", pkIds);
                this.getView().showForm(billShowParameter);
                break;
            case "selectall":
                int totalRecords = reportList.getTotalRecords();
                // Builds the numbers 1 through totalRecords, so 3 records give {1, 2, 3}; with
                // zero records the array is empty.
                int[] array = IntStream.range(0, totalRecords).map(index -> index + 1).toArray();
                reportList.selectRows(array, 1);
                break;
            // 全不选
            case "selectall_cancel":
                // Clearing the entry state deselects every row.
                reportList.clearEntryState();
                break;
            case "eafc_select_ok":
                // Confirming with nothing selected does nothing and leaves the form open.
                int[] backRows = reportList.getEntryState().getSelectedRows();
                if(backRows.length == 0 ){
                    return;
                }
                Object parentViewId = getView().getFormShowParameter().getCustomParam("parentViewId");
                // Keys are returned only in picker mode; otherwise control falls through to
                // default and nothing happens.
                if(null != parentViewId){
                    Object[] primaryKeyValues = new Object[backRows.length];
                    for (int i = 0; i < backRows.length; i++) {
                        primaryKeyValues[i] = reportList.getReportModel().getRowData(backRows[i]).get("eafc_bill_fid");
                    }
                    // The parent receives an Object array of eafc_bill_fid values in selection
                    // order, and then this form closes.
                    getView().returnDataToParent(primaryKeyValues);
                    getView().close();
                    break;
                }
            default:
                break;
        }
    }

    @Override
    protected void filterContainerInit(FilterContainerInitEvent evt, ReportQueryParam param) {
        super.filterContainerInit(evt, param);
        // Narrowing runs only when both selectdata and arcOrgId were passed; otherwise only the
        // parent class's filter setup applies.
        Object selectdata = getView().getFormShowParameter().getCustomParam("selectdata");
        Object orgId = getView().getFormShowParameter().getCustomParam("arcOrgId");
        if(null != selectdata && null != orgId){
            List<FilterColumn> commonFilterColumns = evt.getCommonFilterColumns();
            for (FilterColumn filterColumn : commonFilterColumns) {
                // Matches every common filter whose field name contains "org", so several columns
                // can be pinned at once.
                if(filterColumn.getFieldName().contains("org")){
                    filterColumn.setDefaultValue(String.valueOf(orgId));
                    if(filterColumn instanceof CommonFilterColumn ){
                        CommonFilterColumn common = (CommonFilterColumn)filterColumn;
                        List<ComboItem> comboItemList = common.getComboItems();
                        // An empty combo list keeps the new default value but gets no filtering.
                        if(comboItemList.isEmpty()){
                            continue;
                        }else{
                            // Keeps only items whose value, read as a long, equals arcOrgId, so
                            // for arcOrgId 100 only the item with value "100" stays. Both sides go
                            // through Long.parseLong, so a non-numeric item value or arcOrgId
                            // throws NumberFormatException.
                            List<ComboItem> filterItems = comboItemList.stream().filter(item -> Long.parseLong(item.getValue()) == Long.parseLong(orgId + "")).collect(Collectors.toList());
                            common.setComboItems(filterItems);
                        }
                    }
                }
            }
        }
    }
}
