/*
 * Drives a ledger report list that works as a search page or as a picker for another form, chosen
 * by the custom params of its form show parameter. parentViewId with selectdata hides most toolbar
 * items and shows a confirm button, which sends the selected rows' eafc_bill_fid values back to
 * the parent. arcOrgId narrows organization filters. Hyperlinks on period, file code, shelf
 * location and store info cells open FormShowUtil views keyed by the row's eafc_bill_fid. Toolbar
 * clicks go to the base class first, then to the keys handled here.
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

public class LedgerFRReportListFormPlugin extends AbstractFrReportFormPlugin implements HyperLinkClickListener {

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // configurereport is hidden whether or not the report runs as a picker.
        this.getView().setVisible(false, "configurereport");
        // 选单加载的报表
        Object parentViewId = this.getView().getFormShowParameter().getCustomParam("parentViewId");
        // The toolbar switches to picker mode only when selectdata accompanies parentViewId.
        // parentViewId alone leaves every item as it was.
        if (null != parentViewId) {
            Object selectdata = this.getView().getFormShowParameter().getCustomParam("selectdata");
            if (null != selectdata) {
                this.getView().setVisible(false, "eafc_batch_view");
                this.getView().setVisible(false, SHOW_DETAIL_KEY);
                this.getView().setVisible(false, "exportexcel");
                this.getView().setVisible(false, "refresh");
                this.getView().setVisible(false, "eafc_baritemap");
                this.getView().setVisible(false, "close");
                this.getView().setVisible(true, "eafc_select_ok");
            }
        } else {
            // With no parent form, the confirm button is hidden because there is nowhere to return
            // rows.
            this.getView().setVisible(false, "eafc_select_ok");
        }

    }

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        e.getFormShowParameter().setCaption(ResManager.loadKDString("总账检索", "LedgerFRReportListFormPlugin_0", "eafc-fr"));
    }

    /**
     * 加工显示
     * @param packageDataEvent
     */
    public void packageData(PackageDataEvent packageDataEvent) {
        ReportColumn source = (ReportColumn) packageDataEvent.getSource();
        if (source != null) {
            String key = source.getFieldKey();
            if (StringUtils.equals("eafc_period_c",key)) {
                Object[] values = (Object[]) packageDataEvent.getFormatValue();
                if (null != values) {
                    String parseTime = values[0].toString();
                    // The last three characters of element 0 are cut, e.g. a 10-character value
                    // keeps 7. The array is changed in place, without setFormatValue. Fewer than
                    // three characters makes substring throw.
                    values[0] = parseTime.substring(0, parseTime.length() - 3);
                }
            }
            if("eafc_store_info".equals(key)){
                // Store info cells always read "1"; the click on them uses the row's eafc_bill_fid
                // instead.
                packageDataEvent.setFormatValue("1");
            }
        }
    }

    @Override
    public void registerListener(EventObject e) {
        ReportList list = this.getControl("reportlistap");
        // If reportlistap is absent, hyperlinks stay unhooked while toolbar clicks are still
        // registered.
        if (list != null) {
            list.addHyperClickListener(this);
        }
        this.addItemClickListeners("toolbarap");
    }

    // 鼠标监听事件
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        // 选单加载的报表
        Object parentViewId = this.getView().getFormShowParameter().getCustomParam("parentViewId");
        // When opened by a parent, links respond only if billstatus is "3"; a null billstatus
        // counts as blocked.
        if (null != parentViewId) {
            String billstatus = this.getView().getFormShowParameter().getCustomParam("billstatus");
            if (!"3".equals(billstatus)) {
                return;
            }
        }

        String key = evt.getFieldName();
        ReportList reportList = (ReportList) evt.getSource();
        DynamicObject rowData = reportList.getReportModel().getRowData(evt.getRowIndex());
        // 当前点击行账簿id
        String pkId = rowData.getString("eafc_bill_fid");
        switch (key) {
            // In this report, the period cell opens the detail view, reading the bill id as a
            // long.
            case "eafc_period_c":
                // 查看按钮展示详情
                FormShowUtil.showSingleFileOfBaseBillId(
                        ResManager.loadKDString("查看详情", "LedgerFRReportListFormPlugin_1", "eafc-fr"),
                        rowData.getLong("eafc_bill_fid"), this.getView());
                break;
            case "eafc_file_code_c":
                FormShowUtil.showBatchViewByBillId(this, pkId);
                break;
            case "eafc_shelf_location_obj_c":
                FormShowUtil.showStoreManageByBillId(this, pkId);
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
        // 先执行父类的按钮处理
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        ReportList reportList = this.getView().getControl("reportlistap");
        switch (itemKey) {
            case "eafc_batch_view":
                int[] rows = reportList.getEntryState().getSelectedRows();
                List<Object> pkIds = Lists.newArrayListWithExpectedSize(rows.length);
                if (rows.length == 0) {
                    this.getView().showTipNotification(ResManager.loadKDString("请勾选要调阅的数据", "LedgerFRReportListFormPlugin_2", "eafc-fr"));
                    return;
                }
                int selectedRowsCount = rows.length;
                // The selection cap is read from batch_view_max, falling back to "500"; 500 rows
                // pass and 501 are refused. A non-numeric setting makes parseInt throw.
                String maxSize = ConfigHelper.getValueIfEmpty("batch_view_max", "500");
                if (selectedRowsCount > Integer.parseInt(maxSize)){
                    this.getView().showTipNotification(String.format(ResManager.loadKDString("勾选的调阅数据已超过最大数%s，请重新勾选", "AbstractPreListPlugin_23", "eafc-collect"), maxSize));
                    return;
                }
                // Ids keep the order returned by getSelectedRows.
                for (int i = 0; i < rows.length; i++) {
                    pkIds.add(reportList.getReportModel().getRowData(rows[i]).get("eafc_bill_fid"));
                }
                FormShowParameter billShowParameter = new FormShowParameter();
                billShowParameter.setFormId(FormShowUtil.BATCH_VIEW_FORM);
                billShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                // The batch view form gets the id list as voucherId and opens in a new main tab.
                billShowParameter.setCustomParam("voucherId", pkIds);
                // 打开表单
                this.getView().showForm(billShowParameter);
                break;
            // 全选
            case "selectall":
                int totalRecords = reportList.getTotalRecords();
                // 生成 1 到 totalRecords 的行号
                int[] array = IntStream.range(0, totalRecords).map(i -> i + 1).toArray();
                //选中所有的列表
                reportList.selectRows(array, 1);
                break;
            // 取消全选
            case "selectall_cancel":
                // The selection is cleared, so later batch view or confirm clicks see no rows.
                reportList.clearEntryState();
                break;
            case "eafc_select_ok":
                int[] backRows = reportList.getEntryState().getSelectedRows();
                // An empty selection leaves the picker open and sends nothing back.
                if (backRows.length == 0) {
                    return;
                }
                // 选单加载的报表
                Object parentViewId = this.getView().getFormShowParameter().getCustomParam("parentViewId");
                // Without parentViewId the confirm click does nothing. With it, the selected ids
                // return as an Object[] and the picker closes.
                if (null != parentViewId) {
                    Object[] primaryKeyValues = new Object[backRows.length];
                    for (int i = 0; i < backRows.length; i++) {
                        primaryKeyValues[i] = reportList.getReportModel().getRowData(backRows[i]).get("eafc_bill_fid");
                    }
                    this.getView().returnDataToParent(primaryKeyValues);
                    this.getView().close();
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void filterContainerInit(FilterContainerInitEvent evt, ReportQueryParam param) {
        // The base setup runs first, so these org overrides take precedence over its defaults.
        super.filterContainerInit(evt, param);
        // 选单加载的报表
        Object selectdata = this.getView().getFormShowParameter().getCustomParam("selectdata");

        Object orgId = this.getView().getFormShowParameter().getCustomParam("arcOrgId");
        // Both selectdata and arcOrgId must be present before any filter column is touched.
        if (null != selectdata && null != orgId) {
            List<FilterColumn> commonFilterColumns = evt.getCommonFilterColumns();
            for (FilterColumn filterColumn : commonFilterColumns) {
                // Field names are matched by substring, so every common filter whose name contains
                // "org" gets the passed-in org as default.
                if (filterColumn.getFieldName().contains("org")) {
                    //默认值重置为传入的组织id
                    filterColumn.setDefaultValue(String.valueOf(orgId));
                    if (filterColumn instanceof CommonFilterColumn) {
                        CommonFilterColumn common = (CommonFilterColumn) filterColumn;
                        List<ComboItem> comboItemList = common.getComboItems();
                        //没有下拉项时跳过
                        if (comboItemList.isEmpty()) {
                            continue;
                        }
                        // Values are compared as longs: orgId 100 keeps "100" and drops "200". A
                        // non-numeric item value or orgId makes Long.parseLong throw.
                        List<ComboItem> filterItems = comboItemList.stream().filter(item -> Long.parseLong(item.getValue()) == Long.parseLong(orgId + "")).collect(Collectors.toList());
                        common.setComboItems(filterItems);
                    }
                }
            }
        }
    }

}
