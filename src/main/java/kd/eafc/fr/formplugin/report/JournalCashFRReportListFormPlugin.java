/*
 * Drives the cash journal archive report page in two modes. Opened with parentViewId and
 * selectdata custom parameters, it acts as a picker: most toolbar items are hidden, eafc_select_ok
 * is shown, and organization filters are pinned to arcOrgId. Confirming returns the chosen rows'
 * eafc_bill_fid values to the parent and closes the page. Otherwise it is a browsing page whose
 * hyperlinks open archive detail, batch view, storage and file location forms. Toolbar actions
 * handle select-all and batch viewing, and every row action keys on eafc_bill_fid.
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
 * <p>@Description  现金档案辅助台账报表 </p>
 */
public class JournalCashFRReportListFormPlugin extends AbstractFrReportFormPlugin implements HyperLinkClickListener {

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The report configuration button is hidden in every mode.
        this.getView().setVisible(false, "configurereport");//隐藏 报表配置
        Object parentViewId = this.getView().getFormShowParameter().getCustomParam("parentViewId");
        if (null != parentViewId) {
            Object selectdata = this.getView().getFormShowParameter().getCustomParam("selectdata");
            // With parentViewId but no selectdata, no button visibility is changed here.
            if (null != selectdata) {
                this.getView().setVisible(false, "eafc_batch_view");//隐藏 批量调阅
                this.getView().setVisible(false, SHOW_DETAIL_KEY);//隐藏 凭证明细
                this.getView().setVisible(false, "exportexcel");//隐藏 导出
                this.getView().setVisible(false, "refresh");//隐藏 刷新按钮
                this.getView().setVisible(false, "eafc_baritemap");//隐藏 附加功能
                this.getView().setVisible(false, "close");//隐藏 关闭按钮
                this.getView().setVisible(true, "eafc_select_ok");
            }
        } else {
            // With no parent view there is nothing to return selected rows to, so the confirm
            // button is hidden.
            this.getView().setVisible(false, "eafc_select_ok");
        }

    }

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        // The caption is resolved from resource key JournalCashFRReportListFormPlugin_0 in
        // eafc-fr, with the literal as default text.
        e.getFormShowParameter().setCaption(ResManager.loadKDString("现金日记账检索", "JournalCashFRReportListFormPlugin_0", "eafc-fr",
                new Object[0]));
    }

    public void packageData(PackageDataEvent packageDataEvent) {
        ReportColumn source = (ReportColumn) packageDataEvent.getSource();
        if (source != null) {
            String key = source.getFieldKey();
            if (StringUtils.equals("eafc_period_c", key)) {
                Object[] values = (Object[]) packageDataEvent.getFormatValue();
                if (null != values) {
                    String parseTime = values[0].toString();
                    // Drops the last three characters of the first formatted period value. For
                    // example, a text shaped like yyyy-MM-dd shows as yyyy-MM.
                    values[0] = parseTime.substring(0, parseTime.length() - 3);
                }
            }
            if ("eafc_store_info".equals(key)) {
                // The store info cell always displays "1"; clicking it opens the file location in
                // hyperLinkClick.
                packageDataEvent.setFormatValue("1");
            }
        }
    }

    @Override
    public void registerListener(EventObject e) {
        // The hyperlink listener is attached only if the list control exists; toolbar clicks are
        // routed to itemClick.
        ReportList list = getControl("reportlistap");
        if (list != null) {
            list.addHyperClickListener(this);
        }
        this.addItemClickListeners(new String[]{"toolbarap"});
    }

    public void hyperLinkClick(HyperLinkClickEvent evt) {
        Object parentViewId = this.getView().getFormShowParameter().getCustomParam("parentViewId");
        // When opened from a parent view, links work only if the billstatus parameter is "3"; a
        // standalone page always allows them.
        if (null != parentViewId) {
            String billstatus = this.getView().getFormShowParameter().getCustomParam("billstatus");
            if (!"3".equals(billstatus)) {
                return;
            }
        }
        String key = evt.getFieldName();
        ReportList reportList = (ReportList) evt.getSource();
        DynamicObject rowData = reportList.getReportModel().getRowData(evt.getRowIndex());
        //档案
        String pkId = rowData.getString("eafc_bill_fid");
        switch (key) {
            case "eafc_archivenum_c":
                // The archive number link passes the bill id as a long; the other links pass the
                // same id as a string.
                FormShowUtil.showSingleFileOfBaseBillId(ResManager.loadKDString("查看详情", "JournalCashFRReportListFormPlugin_1", "eafc-fr", new Object[0]), rowData.getLong("eafc_bill_fid"), this.getView());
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
        // 获取当前点击项的标识
        String itemKey = evt.getItemKey();
        ReportList reportList = this.getView().getControl("reportlistap");
        switch (itemKey) {
            case "eafc_batch_view":
                //报表批量调阅
                int[] rows = reportList.getEntryState().getSelectedRows();
                List<Object> pkIds = Lists.newArrayListWithExpectedSize(rows.length);
                if (rows.length == 0) {
                    this.getView().showTipNotification(ResManager.loadKDString("请勾选要调阅的数据", "JournalCashFRReportListFormPlugin_2", "eafc-fr", new Object[0]));
                    return;
                }
                int selectedRowsCount = rows.length;
                // The selection limit is read from the batch_view_max setting, with "500" as the
                // fallback. With that default, 501 selected rows show the tip and stop. A
                // non-numeric setting makes Integer.parseInt throw.
                String maxSize = ConfigHelper.getValueIfEmpty("batch_view_max", "500");
                if (selectedRowsCount > Integer.parseInt(maxSize)) {
                    this.getView().showTipNotification(String.format(ResManager.loadKDString("勾选的调阅数据已超过最大数%s，请重新勾选", "AbstractPreListPlugin_23", "eafc-collect", new Object[0]), maxSize));
                    return;
                }
                for (int i = 0; i < rows.length; i++) {
                    pkIds.add(reportList.getReportModel().getRowData(rows[i]).get("eafc_bill_fid"));
                }
                FormShowParameter billShowParameter = new FormShowParameter();
                billShowParameter.setFormId(FormShowUtil.BATCH_VIEW_FORM);
                billShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                // The collected bill ids are passed under the key voucherId to the batch view
                // form, which opens in a new main tab.
                billShowParameter.setCustomParam("voucherId", pkIds);
                this.getView().showForm(billShowParameter);
                break;
            case "selectall":
                //全选
                int totalRecords = reportList.getTotalRecords();
                // Builds indexes 1 to totalRecords, so 3 records give 1, 2, 3; these start at 1,
                // not 0.
                int[] array = IntStream.range(0, totalRecords).map(i -> i + 1).toArray();
                reportList.selectRows(array, 1);
                break;
            case "selectall_cancel":
                //取消全选
                reportList.clearEntryState();
                break;
            case "eafc_select_ok":
                //选中发送页面
                int[] backRows = reportList.getEntryState().getSelectedRows();
                // With nothing selected, the confirm click does nothing and the page stays open.
                if (backRows.length == 0) {
                    return;
                }
                Object parentViewId = this.getView().getFormShowParameter().getCustomParam("parentViewId");
                // Without parentViewId nothing is returned or closed; that button is hidden in
                // that mode anyway.
                if (null != parentViewId) {
                    Object[] primaryKeyValues = new Object[backRows.length];
                    for (int i = 0; i < backRows.length; i++) {
                        primaryKeyValues[i] = reportList.getReportModel().getRowData(backRows[i]).get("eafc_bill_fid");
                    }
                    // The ids are returned in the order of the selected rows, and then the picker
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
    protected void filterContainerInit(FilterContainerInitEvent evt, ReportQueryParam param) {
        super.filterContainerInit(evt, param);

        Object selectdata = this.getView().getFormShowParameter().getCustomParam("selectdata");
        Object orgId = this.getView().getFormShowParameter().getCustomParam("arcOrgId");
        if (null != selectdata && null != orgId) {
            List<FilterColumn> commonFilterColumns = evt.getCommonFilterColumns();
            for (FilterColumn filterColumn : commonFilterColumns) {
                if (filterColumn.getFieldName().contains("org")) {
                    filterColumn.setDefaultValue(String.valueOf(orgId));
                    //控制初始化页面只有档案组织
                    if (filterColumn instanceof CommonFilterColumn) {
                        CommonFilterColumn common = (CommonFilterColumn) filterColumn;
                        List<ComboItem> comboItemList = common.getComboItems();
                        if (comboItemList.isEmpty()) {
                            continue;
                        }
                        List<ComboItem> filterItems = comboItemList.stream().filter(item -> Long.parseLong(item.getValue()) == Long.parseLong(orgId + "")).collect(Collectors.toList());
                        common.setComboItems(filterItems);
                    }
                }
            }

        }

    }
}
