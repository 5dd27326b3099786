/*
 * Drives the sub-ledger search report screen in two modes. Opened normally, it offers batch
 * viewing of selected rows. Opened by a parent view with selectdata, it becomes a picker: it hides
 * most toolbar items, narrows the organization filter to the passed arcOrgId, and on confirm
 * returns the chosen rows' eafc_bill_fid values to the parent. registerListener wires the report
 * grid and toolbar to hyperLinkClick and itemClick. Both read eafc_bill_fid from the clicked or
 * selected rows, the key the data plugin aliases from the bill id.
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

public class SubLedgerFRReportListFormPlugin extends AbstractFrReportFormPlugin implements HyperLinkClickListener {

    /**
     * 创建报表界面
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // 配置报表按钮不显示
        getView().setVisible(false, "configurereport");
        // Picker mode needs both parentViewId and selectdata; with parentViewId alone neither
        // branch runs, and eafc_select_ok keeps its designed visibility.
        Object parentViewId = getView().getFormShowParameter().getCustomParam("parentViewId");
        if (null != parentViewId) {
            Object selectData = getView().getFormShowParameter().getCustomParam("selectdata");
            if (null != selectData) {
                // 如果parentViewId不是空，selectdata不是空则是选择数据模式
                getView().setVisible(false, "eafc_batch_view");
                getView().setVisible(false, SHOW_DETAIL_KEY);
                getView().setVisible(false, "exportexcel");
                getView().setVisible(false, "refresh");
                getView().setVisible(false, "eafc_baritemap");
                getView().setVisible(false, "close");
                getView().setVisible(true, "eafc_select_ok");
            }
        } else {// 正常打开的账簿不显示选择确定按钮
            getView().setVisible(false, "eafc_select_ok");
        }
    }

    /**
     * 设置 caption
     */
    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        // Replaces any caption supplied by the caller with the localized resource
        // SubLedgerFRReportListFormPlugin_0.
        e.getFormShowParameter().setCaption(ResManager.loadKDString("明细账检索", "SubLedgerFRReportListFormPlugin_0", "eafc-fr", new Object[0]));
    }

    /**
     * 格式化报表列的显示值
     *
     * @param packageDataEvent
     */
    public void packageData(PackageDataEvent packageDataEvent) {

        // A source that is not a ReportColumn makes this cast throw.
        ReportColumn column = (ReportColumn) packageDataEvent.getSource();
        if (column != null) {
            // 根据报表key判断
            String fieldKey = column.getFieldKey();
            // 去掉末尾3个字符
            if (StringUtils.equals(fieldKey, "eafc_period_c")) {
                // Assumes the formatted value is an Object array whose first element is non-null
                // and at least three characters long; otherwise the cast, toString or substring
                // throws. E.g. a ten-character value keeps its first seven characters.
                Object[] formatValues = (Object[]) packageDataEvent.getFormatValue();
                if (null != formatValues) {
                    String str = formatValues[0].toString();
                    formatValues[0] = str.substring(0, str.length() - 3);

                }

            }
            // 存放信息列显示固定值
            if ("eafc_store_info".equals(fieldKey)) {
                // Every row shows the same value whatever the data; clicks on this column are
                // handled in hyperLinkClick, which opens the row's file location.
                packageDataEvent.setFormatValue("1");
            }
        }
    }

    @Override
    public void registerListener(EventObject e) {
        ReportList reportList = getControl("reportlistap");
        if (reportList != null) {
            // 设置超链接事件
            reportList.addHyperClickListener(this);
        }
        // These registrations route grid hyperlink clicks to hyperLinkClick and toolbarap clicks
        // to itemClick.
        this.addItemClickListeners("toolbarap");
    }

    /**
     * @description 超链接事件处理
     */
    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        Object parentViewId = getView().getFormShowParameter().getCustomParam("parentViewId");
        if (null != parentViewId) {
            // 有parentViewId时，只有状态是3才处理超链接事件
            String billstatus = getView().getFormShowParameter().getCustomParam("billstatus");
            // Without parentViewId, links always work; with it, a missing billstatus also blocks
            // them.
            if (!"3".equals(billstatus)) {
                return;
            }
        }
        String key = evt.getFieldName();
        ReportList reportList = (ReportList) evt.getSource();
        DynamicObject rowData = reportList.getReportModel().getRowData(evt.getRowIndex());
        String pkId = rowData.getString("eafc_bill_fid");
        // All cases use the clicked row's eafc_bill_fid: the period link needs it as a long, the
        // others pass it as a string, and unlisted columns are ignored.
        switch (key) {
            case "eafc_period_c":
                FormShowUtil.showSingleFileOfBaseBillId(ResManager.loadKDString("查看详情", "SubLedgerFRReportListFormPlugin_1", "eafc-fr", new Object[0]), rowData.getLong("eafc_bill_fid"), getView());
                break;
            case "eafc_file_code_c":
                // 批次显示
                FormShowUtil.showBatchViewByBillId(this, pkId);
                break;
            case "eafc_shelf_location_obj_c":
                // 保管信息
                FormShowUtil.showStoreManageByBillId(this, pkId);
                break;
            case "eafc_store_info":
                // 存放信息
                FormShowUtil.showFileLocation(this, rowData.getString("eafc_bill_fid"));
                break;
            default:
                break;
        }
    }

    /**
     * @description 按钮事件处理
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        ReportList reportList = this.getView().getControl("reportlistap");
        switch (itemKey) {
            case "eafc_batch_view":
                // 调阅
                int[] rows = reportList.getEntryState().getSelectedRows();
                List<Object> pkIds = Lists.newArrayListWithExpectedSize(rows.length);
                if (rows.length == 0) {
                    // 请勾选需要调阅的数据
                    getView().showTipNotification(ResManager.loadKDString("请勾选要调阅的数据", "SubLedgerFRReportListFormPlugin_2", "eafc-fr", new Object[0]));
                    return;
                }
                int selectedRowsCount = rows.length;
                // The limit comes from the batch_view_max setting, defaulting to "500"; a
                // non-numeric setting makes parseInt throw. E.g. 501 selected rows with the
                // default stop here with a tip naming 500.
                String maxSize = ConfigHelper.getValueIfEmpty("batch_view_max", "500");
                if (selectedRowsCount > Integer.parseInt(maxSize)) {
                    getView().showTipNotification(String.format(ResManager.loadKDString("勾选的调阅数据已超过最大数%s，请重新勾选", "AbstractPreListPlugin_23", "eafc-collect", new Object[0]), maxSize));
                    return;
                }
                // Collects one bill id per selected row, in selection order, and passes the list
                // to the batch view form as voucherId.
                for (int i = 0; i < rows.length; i++) {
                    DynamicObject rowData = reportList.getReportModel().getRowData(rows[i]);
                    Object billFid = rowData.get("eafc_bill_fid");
                    pkIds.add(billFid);
                }
                FormShowParameter billShowParameter = new FormShowParameter();
                billShowParameter.setFormId(FormShowUtil.BATCH_VIEW_FORM);
                billShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                billShowParameter.setCustomParam("voucherId", pkIds);
                this.getView().showForm(billShowParameter);
                break;
            case "selectall":
                int totalRecords = reportList.getTotalRecords();
                // Builds the numbers 1 to totalRecords, e.g. 3 records give [1, 2, 3], and selects
                // them; with no records the array is empty.
                int[] array = IntStream.range(0, totalRecords).map(index -> index + 1).toArray();
                reportList.selectRows(array, 1);
                break;
            case "selectall_cancel":
                reportList.clearEntryState();
                break;
            case "eafc_select_ok":
                // 选择确定
                int[] backRows = reportList.getEntryState().getSelectedRows();
                // With no selection it returns silently, leaving the view open.
                if (backRows.length == 0) {
                    return;
                }
                Object parentViewId = getView().getFormShowParameter().getCustomParam("parentViewId");
                // Only a form opened with parentViewId hands data back; otherwise the button does
                // nothing.
                if (null != parentViewId) {
                    Object[] primaryKeyValues = new Object[backRows.length];

                    for (int i = 0; i < backRows.length; i++) {
                        DynamicObject rowData = reportList.getReportModel().getRowData(backRows[i]);
                        primaryKeyValues[i] = rowData.get("eafc_bill_fid");
                    }
                    // Returns the ids, in the order of the selected rows, before closing the view.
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
        // 选择数据模式下，组织过滤默认并限定为传入的组织
        Object selectData = getView().getFormShowParameter().getCustomParam("selectdata");
        Object orgId = getView().getFormShowParameter().getCustomParam("arcOrgId");
        // Both selectdata and arcOrgId are required; otherwise the inherited filter setup stands
        // unchanged.
        if (null != selectData && null != orgId) {
            List<FilterColumn> commonFilterColumns = evt.getCommonFilterColumns();
            for (FilterColumn column : commonFilterColumns) {
                // Matches any filter whose field name contains "org", not just the archive
                // organization.
                if (column.getFieldName().contains("org")) {
                    column.setDefaultValue(String.valueOf(orgId));
                    if (column instanceof CommonFilterColumn) {
                        CommonFilterColumn common = (CommonFilterColumn) column;
                        List<ComboItem> comboItemList = common.getComboItems();
                        // An empty combo list skips narrowing, but the default value set above
                        // still applies.
                        if (comboItemList.isEmpty()) {
                            continue;
                        }
                        // Keeps only items whose numeric value equals arcOrgId, e.g. arcOrgId 100
                        // with items "100" and "200" leaves only "100"; a non-numeric value throws
                        // NumberFormatException.
                        List<ComboItem> filterItems = comboItemList.stream().filter(comboItem -> Long.parseLong(comboItem.getValue()) == Long.parseLong(orgId + "")).collect(Collectors.toList());
                        common.setComboItems(filterItems);
                    }
                }
            }
        }
    }


}
