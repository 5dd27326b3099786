/*
 * Drives the bank reconciliation archive search list: it sets the caption, adjusts toolbar
 * visibility depending on how the form was opened, reformats two columns while rows are packaged,
 * and reacts to hyperlink and toolbar clicks. Each click action keys a row by its eafc_bill_fid
 * value. That key opens a detail, batch view, storage or location form, or, in selection mode, is
 * returned to the parent view as an array before the form closes. The custom parameters
 * parentViewId, selectdata, billstatus and arcOrgId decide which buttons show, whether links
 * respond and how the org filter is narrowed. registerListener must run for either click handler
 * to be reached.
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
 * 银行存款余额调节表调阅
 */
public class BankReconciliationFRReportListFormPlugin extends AbstractFrReportFormPlugin implements HyperLinkClickListener {
  
    /**
     * Always hides configurereport. Opened by a parent with selectdata, it hides the viewing,
     * export, refresh and close buttons and shows eafc_select_ok. Opened with no parentViewId, it
     * hides eafc_select_ok instead. With parentViewId but no selectdata, neither branch changes
     * those buttons.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        getView().setVisible(false, "configurereport");
        Object parentViewId = this.getView().getFormShowParameter().getCustomParam("parentViewId");
        if (null != parentViewId) {
            Object selectdata = this.getView().getFormShowParameter().getCustomParam("selectdata");
            if (null != selectdata) {
                // 批量调阅按钮
                this.getView().setVisible(false, "eafc_batch_view");
                // 查看详情按钮
                this.getView().setVisible(false, SHOW_DETAIL_KEY);
                // 导出excel按钮
                this.getView().setVisible(false, "exportexcel");
                // 刷新按钮
                this.getView().setVisible(false, "refresh");
                this.getView().setVisible(false, "eafc_baritemap");
                // 关闭按钮
                this.getView().setVisible(false, "close");
                // 选中完成按钮
                this.getView().setVisible(true, "eafc_select_ok");
            }
        } else {
          // 非选单调阅
          this.getView().setVisible(false, "eafc_select_ok");
        }
    }

    /**
     * Replaces the caption with the localized text under key
     * BankReconciliationFRReportListFormPlugin_0 of the eafc-fr resource project before the form
     * opens.
     */
    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        e.getFormShowParameter().setCaption(ResManager.loadKDString("银行存款余额调节表检索", "BankReconciliationFRReportListFormPlugin_0", "eafc-fr", new Object[0]));
    }

    /**
     * Runs per cell while report data is packaged, with the column as the event source; cells of
     * other columns keep their formatted value.
     */
    public void packageData(PackageDataEvent packageDataEvent) {
        ReportColumn source = (ReportColumn) packageDataEvent.getSource();
        if(source != null) {
            String key = source.getFieldKey();
            if (StringUtils.equals("eafc_period_c", key) ) {
                Object[] values = (Object[])packageDataEvent.getFormatValue();
                if (null != values) {
                    // Only the first element changes, losing its last three characters, so a
                    // 10-character value keeps its first 7; the value needs at least three
                    // characters or substring throws.
                    String parseTime = values[0].toString();
                    values[0] = parseTime.substring(0,parseTime.length()-3);
                }
            }
            // Every eafc_store_info cell shows the fixed text 1 whatever its data; clicks on it
            // are handled by the eafc_store_info case in hyperLinkClick.
            if ("eafc_store_info".equals(key)) {
                packageDataEvent.setFormatValue("1");
            }
        }
    }

    /**
     * Hooks this plugin to hyperlink clicks on reportlistap and to item clicks on the toolbarap
     * toolbar; without it neither hyperLinkClick nor itemClick is reached. A missing report list
     * is skipped.
     */
    @Override
    public void registerListener(EventObject e) {
        ReportList list = this.getControl("reportlistap");
        if (list != null) {
            list.addHyperClickListener(this);
        }
        addItemClickListeners("toolbarap");
    }


    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        // The check applies only when a parent view opened this form; opened directly, every link
        // works. billstatus must be the string 3, so an absent parameter also blocks the link.
        Object parentViewId = this.getView().getFormShowParameter().getCustomParam("parentViewId");
        if (null != parentViewId) {
//          只有已归档的可以查看
            String billstatus = this.getView().getFormShowParameter().getCustomParam("billstatus");
            if (!"3".equals(billstatus)) {
                return;
            }
        }
        String key = evt.getFieldName();
        ReportList reportList = (ReportList) evt.getSource();
        // The clicked row is read from the report model by its row index, and its eafc_bill_fid
        // gives the bill key passed to each target form.
        DynamicObject rowData = reportList.getReportModel().getRowData(evt.getRowIndex());
        // 单据逻辑主键id
        String pkId = rowData.getString("eafc_bill_fid");
        // The period column opens a single detail view by numeric id, the file code a batch view,
        // the shelf location the storage view and store info the file location view; other columns
        // do nothing.
        switch (key) {
            case "eafc_period_c": // 期间
                FormShowUtil.showSingleFileOfBaseBillId(ResManager.loadKDString("查看详情", "BankReconciliationFRReportListFormPlugin_1", "eafc-fr", new Object[0]),  rowData.getLong("eafc_bill_fid"), this.getView());
                break;
            case "eafc_file_code_c": // 案卷号
                FormShowUtil.showBatchViewByBillId(this, pkId);
                break;
            case "eafc_shelf_location_obj_c": // 存放位置
                FormShowUtil.showStoreManageByBillId(this, pkId);
                break;
            case "eafc_store_info": // 实体位置信息
                FormShowUtil.showFileLocation(this, rowData.getString("eafc_bill_fid"));
                break;
            default:
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        ReportList reportList = this.getView().getControl("reportlistap");
        switch (itemKey) {
            // 批量调阅
            case "eafc_batch_view" :
                // Indexes of the selected rows; with none selected a tip is shown and nothing
                // opens.
                int[] rows = reportList.getEntryState().getSelectedRows();
                List<Object> pkIds = Lists.newArrayListWithExpectedSize(rows.length);
                if (rows.length == 0) {
                    this.getView().showTipNotification(ResManager.loadKDString("请勾选要调阅的数据", "BankReconciliationFRReportListFormPlugin_2", "eafc-fr", new Object[0]));
                    return;
                }
                int selectedRowsCount = rows.length;
                // The limit comes from configuration key batch_view_max, or 500 when empty; with
                // the default, 501 selected rows show the over-limit tip while 500 pass. A
                // non-numeric configured value makes parseInt throw.
                String maxSize = ConfigHelper.getValueIfEmpty("batch_view_max", "500");
                if (selectedRowsCount > Integer.parseInt(maxSize)) {
                    this.getView().showTipNotification(String.format(ResManager.loadKDString("勾选的调阅数据已超过最大数%s，请重新勾选","AbstractPreListPlugin_23","eafc-collect",new Object[0]), maxSize));
                    return;
                }
                // Collects the eafc_bill_fid of each selected row in selection order.
                for (int i = 0; i < rows.length; ++i) {
                    pkIds.add(reportList.getReportModel().getRowData(rows[i]).get("eafc_bill_fid"));
                }
                FormShowParameter billShowParameter = new FormShowParameter();
                // 凭证批量调阅专用
                billShowParameter.setFormId(FormShowUtil.BATCH_VIEW_FORM);
                // The collected ids reach the batch view form through the custom parameter
                // voucherId, in a new main tab page.
                billShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                billShowParameter.setCustomParam("voucherId", pkIds);
                this.getView().showForm(billShowParameter);
                break;
            case "selectall":
                int totalRecords = reportList.getTotalRecords();
                // Builds the numbers 1 through totalRecords, for example [1, 2, 3] for three
                // records, and passes them to selectRows.
                int[] array = IntStream.range(0, totalRecords).map(index -> index + 1).toArray();
                reportList.selectRows(array, 1);
                break;
            case "selectall_cancel":
                reportList.clearEntryState();
                break;
            case "eafc_select_ok":
//           完成按钮，将选中的数据返回给父页面
            int[] backRows = reportList.getEntryState().getSelectedRows();
            if (backRows.length == 0) {
                return;
            }
            Object parentViewId = this.getView().getFormShowParameter().getCustomParam("parentViewId");
            if (null != parentViewId) {
                Object[] primaryKeyValues = new Object[backRows.length];
                for (int i = 0; i < backRows.length; ++i) {
                    primaryKeyValues[i] = reportList.getReportModel().getRowData(backRows[i]).get("eafc_bill_fid");
                }
                // 返回选中的数据给父页面
                this.getView().returnDataToParent(primaryKeyValues);
                this.getView().close();
            }
            default:
        }
    }

    /**
     * After the base class builds the filter, narrowing applies only when both selectdata and
     * arcOrgId were passed in.
     */
    @Override
    protected void filterContainerInit(FilterContainerInitEvent evt, ReportQueryParam param) {
        super.filterContainerInit(evt, param);
        // 选中数据
        Object selectdata = this.getView().getFormShowParameter().getCustomParam("selectdata");
        // 档案部门
        Object orgId = this.getView().getFormShowParameter().getCustomParam("arcOrgId");
        if (null != selectdata && null != orgId) {
            List<FilterColumn> commonFilterColumns = evt.getCommonFilterColumns();
            for (FilterColumn filterColumn : commonFilterColumns) {
                // Each common filter column whose field name contains org defaults to orgId. A
                // combo column with items keeps only those equal to orgId as a long, so items 100
                // and 200 with orgId 100 leave 100. Item values and orgId must parse as longs; an
                // empty item list is left unchanged.
                if (filterColumn.getFieldName().contains("org")) {
                    filterColumn.setDefaultValue(String.valueOf(orgId));
                    if (filterColumn instanceof CommonFilterColumn) {
                        CommonFilterColumn common = (CommonFilterColumn) filterColumn;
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
        }
    }
}
