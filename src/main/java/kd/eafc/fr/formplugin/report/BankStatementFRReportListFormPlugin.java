/*
 * Drives a report list of bank statement records that works in two modes: browsing on its own, or
 * selection mode when a parent view opens it with the "parentViewId" and "selectdata" custom
 * params. Lifecycle hooks change toolbar visibility and narrow the org filters for the mode in
 * use, and packageData reformats two columns. Hyperlink clicks open detail, batch, store or
 * location forms for the clicked row. Toolbar clicks handle batch viewing, select-all and
 * returning the chosen ids to the parent. Every row action reads the row's eafc_bill_fid, so the
 * report model must carry that column.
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
 * 银行对账单检索报表插件
 */
public class BankStatementFRReportListFormPlugin extends AbstractFrReportFormPlugin implements HyperLinkClickListener {

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The configurereport button is hidden in both modes.
        this.getView().setVisible(false, "configurereport");
        //由父页面打开且为选择数据时，只显示确定选择按钮
        Object parentViewId = this.getView().getFormShowParameter().getCustomParam("parentViewId");
        // Selection mode needs both params. When parentViewId is set but selectdata is not, no
        // other button visibility changes here, so eafc_select_ok keeps whatever state the form
        // gives it.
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
            // Opened on its own there is no parent to return data to, so the confirm-selection
            // button is hidden.
            this.getView().setVisible(false, "eafc_select_ok");
        }
    }

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        // The caption is set before the form opens and is loaded through ResManager, so it follows
        // the user's language.
        e.getFormShowParameter().setCaption(ResManager.loadKDString("银行对账单检索", "BankStatementFRReportListFormPlugin_0", "eafc-fr", new Object[0]));
    }

    /**
     * Called for each cell being formatted. The event source is the cell's column, and the column
     * key decides the rewrite.
     */
    public void packageData(PackageDataEvent packageDataEvent) {
        ReportColumn source = (ReportColumn) packageDataEvent.getSource();
        if (source != null) {
            String key = source.getFieldKey();
            if (StringUtils.equals("eafc_period_c", key)) {
                Object[] values = (Object[]) packageDataEvent.getFormatValue();
                if (null != values) {
                    // Expects the first value's text to have at least three characters. A
                    // ten-character text keeps its first seven.
                    String parseTime = values[0].toString();
                    //截去末尾三个字符
                    values[0] = parseTime.substring(0, parseTime.length() - 3);
                }
            }
            // This column always shows "1". It still acts as the link that opens the file location
            // in hyperLinkClick.
            if ("eafc_store_info".equals(key)) {
                // 固定显示为1
                packageDataEvent.setFormatValue("1");
            }
        }
    }

    @Override
    public void registerListener(EventObject e) {
        // The report control may be absent, so the null check guards the listener registration.
        // Without it, hyperLinkClick would never receive events.
        ReportList list = this.getControl("reportlistap");
        if (list != null) {
            list.addHyperClickListener(this);
        }
        // Routes toolbar clicks to itemClick.
        this.addItemClickListeners("toolbarap");
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        //由父页面打开时，仅单据状态为3才支持查看
        Object parentViewId = this.getView().getFormShowParameter().getCustomParam("parentViewId");
        // In parent mode a link only works when the billstatus param equals "3". Any other value,
        // or none, silently ignores the click. Opened on its own, there is no such limit.
        if (null != parentViewId) {
            String billstatus = this.getView().getFormShowParameter().getCustomParam("billstatus");
            if (!"3".equals(billstatus)) {
                return;
            }
        }
        String key = evt.getFieldName();
        ReportList reportList = (ReportList) evt.getSource();
        DynamicObject rowData = reportList.getReportModel().getRowData(evt.getRowIndex());
        // The same field is read once as a string for three targets. The eafc_period_c case reads
        // it again as a long.
        String pkId = rowData.getString("eafc_bill_fid");
        switch (key) {
            case "eafc_period_c":
                FormShowUtil.showSingleFileOfBaseBillId(ResManager.loadKDString("查看详情", "BankStatementFRReportListFormPlugin_1", "eafc-fr", new Object[0]), rowData.getLong("eafc_bill_fid"), this.getView());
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
            // Clicks on other columns do nothing.
            default:
                break;
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        ReportList reportList = this.getView().getControl("reportlistap");
        switch (itemKey) {
            case "eafc_batch_view":
                int[] rows = reportList.getEntryState().getSelectedRows();
                List<Object> pkIds = Lists.newArrayListWithExpectedSize(rows.length);
                // An empty selection warns and stops before the size limit is checked.
                if (rows.length == 0) {
                    this.getView().showTipNotification(ResManager.loadKDString("请勾选要调阅的数据", "BankStatementFRReportListFormPlugin_2", "eafc-fr", new Object[0]));
                    return;
                }

                int selectedRowsCount = rows.length;
                // The limit comes from the batch_view_max config, with "500" as the default. With
                // that default, 501 checked rows show the warning and nothing opens. A non-numeric
                // config value makes parseInt throw.
                String maxSize = ConfigHelper.getValueIfEmpty("batch_view_max", "500");
                if (selectedRowsCount > Integer.parseInt(maxSize)) {
                    // Uses a message from the eafc-collect resources and puts the limit into its
                    // %s.
                    this.getView().showTipNotification(String.format(ResManager.loadKDString("勾选的调阅数据已超过最大数%s，请重新勾选", "AbstractPreListPlugin_23", "eafc-collect", new Object[0]), maxSize));
                    return;
                }

                for (int i = 0; i < rows.length; i++) {
                    pkIds.add(reportList.getReportModel().getRowData(rows[i]).get("eafc_bill_fid"));
                }

                FormShowParameter billShowParameter = new FormShowParameter();
                billShowParameter.setFormId(FormShowUtil.BATCH_VIEW_FORM);
                billShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                // The id list goes to the batch view form as voucherId, in the order
                // getSelectedRows returned.
                billShowParameter.setCustomParam("voucherId", pkIds);
                this.getView().showForm(billShowParameter);
                break;
            case "selectall":
                int totalRecords = reportList.getTotalRecords();
                // Each index is shifted up by one, so three records give {1, 2, 3} rather than {0,
                // 1, 2}.
                int[] array = IntStream.range(0, totalRecords).map(i -> i + 1).toArray();
                reportList.selectRows(array, 1);
                break;
            case "selectall_cancel":
                reportList.clearEntryState();
                break;
            case "eafc_select_ok":
                int[] backRows = reportList.getEntryState().getSelectedRows();
                // With no checked rows, the form stays open and no message is shown.
                if (backRows.length == 0) {
                    return;
                }
                //由父页面打开时，将选中数据返回父页面
                Object parentViewId = this.getView().getFormShowParameter().getCustomParam("parentViewId");
                // Without a parent the button has no effect. The ids are returned to the parent
                // first, and then this view closes.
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
        super.filterContainerInit(evt, param);
        //选择数据时，默认并限定组织过滤条件
        Object selectdata = this.getView().getFormShowParameter().getCustomParam("selectdata");
        Object orgId = this.getView().getFormShowParameter().getCustomParam("arcOrgId");
        if (null != selectdata && null != orgId) {
            List<FilterColumn> commonFilterColumns = evt.getCommonFilterColumns();
            for (FilterColumn filterColumn : commonFilterColumns) {
                // Matches any common filter whose field name merely contains "org", so several
                // filters may be changed.
                if (filterColumn.getFieldName().contains("org")) {
                    filterColumn.setDefaultValue(String.valueOf(orgId));
                    if (filterColumn instanceof CommonFilterColumn) {
                        CommonFilterColumn common = (CommonFilterColumn) filterColumn;
                        List<ComboItem> comboItemList = common.getComboItems();
                        // With no combo items there is nothing to narrow, and only the default
                        // value applies.
                        if (comboItemList.isEmpty()) {
                            continue;
                        }
                        // Both sides are parsed as long, so for orgId 100 only the item with value
                        // "100" survives. That leaves the user a single org to choose. A
                        // non-numeric item value or orgId throws NumberFormatException.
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
