/*
 * Drives a fixed-asset card report list. It adapts the toolbar to whether another view opened the
 * list (custom params parentViewId and selectdata), and it formats two columns while cells are
 * packaged. It also routes hyperlink and toolbar clicks using each row's eafc_bill_fid. Hyperlinks
 * and batch view pass that id to FormShowUtil helpers or to the batch view form, and
 * eafc_select_ok returns the selected ids to the parent view and closes this one. When selectdata
 * and arcOrgId are both passed, filter columns whose names contain "org" default to that org and
 * their options are narrowed to it.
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

public class AssetscardFRReportListFormPlugin extends AbstractFrReportFormPlugin implements HyperLinkClickListener {
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        this.getView().setVisible(false, "configurereport");//隐藏配置报表按钮
        // A parentViewId param marks the list as opened by another view; eafc_select_ok can stay
        // visible only in that case, and the other buttons are hidden only when selectdata is
        // passed as well.
        Object parentViewId = this.getView().getFormShowParameter().getCustomParam("parentViewId");
        if (null != parentViewId) {
            Object selectdata = this.getView().getFormShowParameter().getCustomParam("selectdata");
            // With parentViewId but no selectdata, the toolbar keeps its default visibility,
            // eafc_select_ok included.
            if (null != selectdata) {
                //设置了 已选择则显示 选择完成按钮
                this.getView().setVisible(false, "eafc_batch_view");
                this.getView().setVisible(false, SHOW_DETAIL_KEY);//显示详情
                this.getView().setVisible(false, "exportexcel");//隐藏导出
                this.getView().setVisible(false, "refresh");   //刷新
                this.getView().setVisible(false, "eafc_baritemap"); //查看图片
                this.getView().setVisible(false, "close");//关闭按钮
                this.getView().setVisible(true, "eafc_select_ok");
            }
        } else {
            this.getView().setVisible(false, "eafc_select_ok");
        }


    }

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        // The caption comes from a localized resource and replaces any caption the caller set on
        // the show parameter.
        e.getFormShowParameter().setCaption(ResManager.loadKDString("固定资产卡片检索", "AssetscardFRReportListFormPlugin_0", "eafc-fr", new Object[0]));
    }

    /**
     * Each cell being formatted arrives with its ReportColumn as the event source, so the column
     * key decides the formatting.
     */
    public void packageData(PackageDataEvent packageDataEvent) {
        ReportColumn source = (ReportColumn) packageDataEvent.getSource();
        if (source != null) {
            String key = source.getFieldKey();
            if (StringUtils.equals("eafc_period_c", key)) {
                Object[] values = (Object[]) packageDataEvent.getFormatValue();
                if (null != values) {
                    // Only the first element of the format value array is trimmed, by its last
                    // three characters: a 10-character value becomes 7. The value must have at
                    // least three characters.
                    String parseTime = values[0].toString();
                    values[0] = parseTime.substring(0, parseTime.length() - 3);
                }
            }
            // Every eafc_store_info cell shows the fixed text "1" whatever the row holds; clicks
            // on it are handled in hyperLinkClick.
            if ("eafc_store_info".equals(key)) {
                packageDataEvent.setFormatValue("1");
            }

        }
    }

    @Override
    public void registerListener(EventObject e) {
        // Without a reportlistap control no hyperlink listener is added, but toolbar clicks are
        // still registered.
        ReportList list = this.getControl("reportlistap");
        if (list != null) {
            list.addHyperClickListener(this);
        }
        this.addItemClickListeners("toolbarap");
    }

    /**
     * 超链接单击事件
     */
    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        // When opened by another view, links react only if the billstatus param is "3"; otherwise
        // the click is ignored. Stand-alone lists always handle the click.
        Object parentViewId = this.getView().getFormShowParameter().getCustomParam("parentViewId");
        if (null != parentViewId) {
            String billstatus = this.getView().getFormShowParameter().getCustomParam("billstatus");
            if (!"3".equals(billstatus)) {
                return;
            }
        }
        String key = evt.getFieldName();
        ReportList reportList = (ReportList) evt.getSource();
        // The row is read from the report model at the clicked index; its eafc_bill_fid is the
        // bill id used by every branch below.
        DynamicObject rowData = reportList.getReportModel().getRowData(evt.getRowIndex());
        String pkId = rowData.getString("eafc_bill_fid");
        switch (key) {
            case "eafc_assetscard_code_c":// 卡片编号显示单据
                // The card number opens the single bill by its id read as a long, under a
                // localized caption.
                FormShowUtil.showSingleFileOfBaseBillId(ResManager.loadKDString("查看详情", "AssetscardFRReportListFormPlugin_1", "eafc-fr", new Object[0]), rowData.getLong("eafc_bill_fid"), this.getView());
                break;
            case "eafc_file_code_c":// 文件代号
                FormShowUtil.showBatchViewByBillId(this, pkId);
                break;

            case "eafc_shelf_location_obj_c":// 档案密集架号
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
        String itemKey = evt.getItemKey();
        ReportList reportlist = this.getView().getControl("reportlistap");
        switch (itemKey) {
            case "eafc_batch_view":// 单据详情
                // Selected rows come from the list's entry state; with none selected a tip is
                // shown and nothing opens.
                int[] rows = reportlist.getEntryState().getSelectedRows();
                List<Object> pkIds = Lists.newArrayListWithExpectedSize(rows.length);
                if (rows.length == 0) {
                    this.getView().showTipNotification(ResManager.loadKDString("请勾选要调阅的数据", "AssetscardFRReportListFormPlugin_2", "eafc-fr", new Object[0]));
                    return;
                }
                int selectedRowsCount = rows.length;
                // The limit is read from config key batch_view_max, defaulting to "500"; it must
                // parse as an int. Selecting 501 rows shows a tip naming the limit and stops.
                final String maxSize = ConfigHelper.getValueIfEmpty("batch_view_max", "500");
                if (selectedRowsCount > Integer.parseInt(maxSize)) {
                    this.getView().showTipNotification(String.format(ResManager.loadKDString("勾选的调阅数据已超过最大数%s，请重新勾选", "AbstractPreListPlugin_23", "eafc-collect", new Object[0]), maxSize));
                    return;
                }
                for (int i = 0; i < rows.length; i++) {
                    pkIds.add(reportlist.getReportModel().getRowData(rows[i]).get("eafc_bill_fid"));
                }
                // Opens the batch view form in a new main tab, with the list of bill ids passed as
                // custom param voucherId.
                FormShowParameter billShowParameter = new FormShowParameter();
                billShowParameter.setFormId(FormShowUtil.BATCH_VIEW_FORM);
                billShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                billShowParameter.setCustomParam("voucherId", pkIds);
                this.getView().showForm(billShowParameter);
                break;
            case "selectall":
                int totalRecords = reportlist.getTotalRecords();
                // Builds the indexes 1 to totalRecords, so 3 records give [1, 2, 3], and passes
                // them with 1 as the second argument.
                int[] array = IntStream.range(0, totalRecords).map(index -> index + 1).toArray();
                reportlist.selectRows(array, 1);
                break;
            case "selectall_cancel":
                reportlist.clearEntryState();
                break;
            case "eafc_select_ok": //选择完成
                // With no selection the click does nothing and the form stays open.
                int[] backRows = reportlist.getEntryState().getSelectedRows();
                if (backRows.length == 0) {
                    return;
                }
                Object parentViewId = this.getView().getFormShowParameter().getCustomParam("parentViewId");
                if (null != parentViewId) {

                    // Ids are collected in the order the selected rows are returned.
                    Object[] primaryKeyValues = new Object[backRows.length];
                    for (int i = 0; i < backRows.length; i++) {

                        primaryKeyValues[i] = reportlist.getReportModel().getRowData(backRows[i]).get("eafc_bill_fid");
                    }
                    // The ids are handed to the parent before this view closes.
                    this.getView().returnDataToParent(primaryKeyValues); //传递电子档案数据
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
                String fieldName = filterColumn.getFieldName();
                // Every filter column whose name contains "org" matches, so more than one column
                // can be preset.
                if (fieldName.contains("org")) {
                    //设置值
                    filterColumn.setDefaultValue(String.valueOf(orgId));
                    if (filterColumn instanceof CommonFilterColumn) {
                        CommonFilterColumn common = (CommonFilterColumn) filterColumn;
                        List<ComboItem> comboItemList = common.getComboItems();
                        // A column with no combo items keeps only the default value.
                        if (comboItemList.isEmpty()) {
                            continue;
                        }
                        // Keeps only items whose value equals orgId as a long: orgId 100 keeps
                        // item "100". Item values and orgId must parse as longs.
                        List<ComboItem> filterItems = comboItemList.stream().filter(item -> Long.parseLong(item.getValue()) == Long.parseLong(orgId + "")).collect(Collectors.toList());
                        common.setComboItems(filterItems);
					}
				}

			}
		}
	}
}
