/*
 * Runs the period report list forms (month, quarter, half-year and year). They open either as a
 * normal list or as a picker, when the caller passes parentViewId and selectdata. On open,
 * preOpenForm sets the caption from the form id and afterCreateNewData switches the toolbar
 * between list mode and picker mode. packageData turns raw period values into display text, and
 * hyperlinks open bill details or storage views by the row's eafc_bill_fid. Toolbar items handle
 * batch viewing, selecting all rows and returning picked ids to the parent, and in picker mode
 * filterContainerInit narrows the organisation filters to the passed arcOrgId.
 */
package kd.eafc.fr.formplugin.report;

import com.google.common.collect.Lists;

import java.util.EventObject;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import kd.bos.context.RequestContext;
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
import kd.bos.lang.Lang;
import kd.bos.report.ReportList;
import kd.eafc.common.helper.ConfigHelper;
import kd.eafc.common.util.DateUtils;
import kd.eafc.common.util.formshow.FormShowUtil;
import kd.eafc.fr.common.AbstractFrReportFormPlugin;

import org.apache.commons.lang3.StringUtils;

/**
 * fr报表插件
 */
public class ReportFRReportListFormPlugin extends AbstractFrReportFormPlugin implements HyperLinkClickListener {


    @Override
    public void afterCreateNewData(EventObject e) {
        // The base setup runs first, so the visibility changes below are applied on top of it.
        super.afterCreateNewData(e);

        // 隐藏配置单据入口
        this.getView().setVisible(false, new String[] {"configurereport"});
        //+========================获取挑选的参数========================+
        Object parentViewId = this.getView().getFormShowParameter().getCustomParam("parentViewId");
        //如果有父界面ID,则设置界面操作
        if(null != parentViewId) {
            // Picker mode needs both parentViewId and selectdata: the list actions are hidden and
            // only eafc_select_ok is shown. With parentViewId but no selectdata, only the
            // configuration entry is hidden.
            Object selectdata = this.getView().getFormShowParameter().getCustomParam("selectdata");
            if(null != selectdata) {
            this.getView().setVisible(false, new String[] { "eafc_batch_view" });
            this.getView().setVisible(false, new String[] { SHOW_DETAIL_KEY });
            this.getView().setVisible(false, new String[] { "exportexcel" });
            this.getView().setVisible(false, new String[] { "refresh" });
            this.getView().setVisible(false, new String[] { "eafc_baritemap" });
            this.getView().setVisible(false, new String[] { "close" });
            this.getView().setVisible(true, new String[] { "eafc_select_ok" });

            }
        }
        else {
            // Without a parent view there is nothing to return a selection to, so the select
            // button is hidden.
            this.getView().setVisible(false, new String[] { "eafc_select_ok" });
        }

    }

    @Override
    public void preOpenForm(PreOpenFormEventArgs e){
        FormShowParameter parameter = e.getFormShowParameter();
        // The caption follows the form id: the month, quarter and half-year forms get their own
        // search titles, and any other form id gets the yearly title.
        parameter.setCaption("eafc_fr_month_report".equals(parameter.getFormId()) ? ResManager.loadKDString("月报检索", "ReportFRReportListFormPlugin_0", "eafc-fr", new Object[0]) : ("eafc_fr_quarter_report".equals(parameter.getFormId()) ? ResManager.loadKDString("季报检索", "ReportFRReportListFormPlugin_1", "eafc-fr", new Object[0]) : ("eafc_fr_half_year_report".equals(parameter.getFormId()) ? ResManager.loadKDString("半年报检索", "ReportFRReportListFormPlugin_2", "eafc-fr", new Object[0]) : ResManager.loadKDString("年报检索", "ReportFRReportListFormPlugin_3", "eafc-fr", new Object[0]))));
    }

    /**
     * Rewrites display values by column key. The period column holds an array whose first element
     * is parsed as a date and reformatted as yyyy-MM, or with the localized pattern when the
     * request language is zh_CN. Month and year values are wrapped in their localized templates.
     */
    public void packageData(PackageDataEvent e) {
        // 格式化年报、月报字段
        ReportColumn column = (ReportColumn)e.getSource();
        // A null source column leaves the value unformatted.
        if (column == null) {
            return;
        }

        if (StringUtils.equals("eafc_period_c", column.getFieldKey())) {
            Object[] values = (Object[])e.getFormatValue();
            if (null != values) {
                String parseTime = values[0].toString();
                String format = "yyyy-MM";
                if (RequestContext.get().getLang() == Lang.zh_CN) {
                    format = ResManager.loadKDString("yyyy年MM月", "ReportFRReportListFormPlugin_4", "eafc-fr", new Object[0]);
                }

                values[0] = DateUtils.formatDate(DateUtils.parseDate(parseTime), new Object[] {format});
            }
        } else if (StringUtils.equals("eafc_month_c", column.getFieldKey())) {
            Object value = e.getFormatValue();
            if (null != value) {
                e.setFormatValue(String.format(ResManager.loadKDString("%s月", "ReportFRReportListFormPlugin_5", "eafc-fr", new Object[0]), value));
            }
        } else if (StringUtils.equals("eafc_quarter_c", column.getFieldKey())) {
            Object value = e.getFormatValue();
            if (null != value) {
                // Quarter values 1, 2 and 3 become the matching Chinese numerals; any other value,
                // including 4, is shown as the fourth quarter.
                e.setFormatValue(String.format(ResManager.loadKDString("第%s季度", "ReportFRReportListFormPlugin_6", "eafc-fr", new Object[0]), "1".equals(value) ? ResManager.loadKDString("一", "ReportFRReportListFormPlugin_7", "eafc-fr", new Object[0]) : ("2".equals(value) ? ResManager.loadKDString("二", "ReportFRReportListFormPlugin_8", "eafc-fr", new Object[0]) : ("3".equals(value) ? ResManager.loadKDString("三", "ReportFRReportListFormPlugin_9", "eafc-fr", new Object[0]) : ResManager.loadKDString("四", "ReportFRReportListFormPlugin_10", "eafc-fr", new Object[0])))));
            }
        } else if (StringUtils.equals("eafc_half_year_c", column.getFieldKey())) {
            Object value = e.getFormatValue();
            if (null != value) {
                // The value is read as a month number: 1 to 6 give the first half and 7 or more
                // give the second, so 6 shows as first half and 7 as second half.
                e.setFormatValue(String.format(ResManager.loadKDString("%s半年", "ReportFRReportListFormPlugin_11", "eafc-fr", new Object[0]), Integer.parseInt(e.getFormatValue().toString()) < 7 ? ResManager.loadKDString("上", "ReportFRReportListFormPlugin_12", "eafc-fr", new Object[0]) : ResManager.loadKDString("下", "ReportFRReportListFormPlugin_13", "eafc-fr", new Object[0])));
            }
        } else if (StringUtils.equals("eafc_year_c", column.getFieldKey())) {
            Object value = e.getFormatValue();
            if (null != value) {
                e.setFormatValue(String.format(ResManager.loadKDString("%s年", "ReportFRReportListFormPlugin_14", "eafc-fr", new Object[0]), e.getFormatValue()));
            }
        }

        if ("eafc_store_info".equals(column.getFieldKey())) {
            // The storage-info column always displays the fixed text 1, whatever its stored value;
            // clicks on it are handled in hyperLinkClick.
            e.setFormatValue("1");
        }

    }




    @Override
    public void registerListener(EventObject e) {
        // The hyperlink listener is attached only when the reportlistap control exists.
        ReportList list = this.getControl("reportlistap");
        if (list != null) {
            list.addHyperClickListener(this);
        }

        // selectall is registered as its own item key alongside the toolbarap toolbar.
        this.addItemClickListeners(new String[] { "toolbarap", "selectall" });
    }


    /**
     * In picker mode, links work only when the billstatus parameter is "3"; otherwise the click is
     * ignored. Each link column opens a different view for the clicked row's eafc_bill_fid: the
     * single file view, the batch view, the storage management view or the file location.
     */
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        //+========================获取挑选的参数========================+
        Object parentViewId = this.getView().getFormShowParameter().getCustomParam("parentViewId");
        if(null != parentViewId)
        {
            String billstatus = this.getView().getFormShowParameter().getCustomParam("billstatus");

            if(!"3".equals(billstatus))
                return;
        }

        String key = evt.getFieldName();
        ReportList reportList = (ReportList)evt.getSource();
        // The row is read back from the report model by the event's row index, so the bill id
        // comes from the model data and not from the displayed cell.
        DynamicObject rowData = reportList.getReportModel().getRowData(evt.getRowIndex());
        String pkId = rowData.getString("eafc_bill_fid");
        switch(key) {
            case "eafc_type_c":
                FormShowUtil.showSingleFileOfBaseBillId(ResManager.loadKDString("查看详情", "ReportFRReportListFormPlugin_15", "eafc-fr", new Object[0]), rowData.getLong("eafc_bill_fid"),this.getView());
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


        String itemKey = evt.getItemKey();

        ReportList reportList = this.getView().getControl("reportlistap");

        switch (itemKey)
        {
            //批量查看
            case "eafc_batch_view":
                //获取该页面报表行数据信息
                int[] rows = reportList.getEntryState().getSelectedRows();
                //得到选择的数据
                List<Object> pkIds = Lists.newArrayListWithExpectedSize(rows.length);
                // With no row ticked, a tip is shown and no form opens.
                if (rows.length == 0)
                {
                    this.getView().showTipNotification(ResManager.loadKDString("请勾选要调阅的数据",
                            "ReportFRReportListFormPlugin_16",
                            "eafc-fr", new Object[0]));
                    return;
                }
                else
                {
                    int selectedRowsCount = rows.length;
                    // The limit comes from the batch_view_max setting, with 500 as the fallback.
                    // Under that default, 501 selected rows are refused and 500 are accepted.
                    String maxSize = ConfigHelper.getValueIfEmpty("batch_view_max", "500");
                    if (selectedRowsCount > Integer.parseInt(maxSize)) {
                        this.getView().showTipNotification(String.format(ResManager.loadKDString( "勾选的调阅数据已超过最大数%s，请重新勾选", "AbstractPreListPlugin_23",
                                "eafc-collect", new Object[0]), maxSize));
                        return;
                    }

                    for (int i = 0; i < rows.length; i++)
                    {
                        // Each selected row adds its eafc_bill_fid, in selection order, to the
                        // voucherId list passed to the batch view form.
                        pkIds.add(reportList.getReportModel().getRowData(rows[i]).get("eafc_bill_fid"));
                    }
                }

                //定义表单属性对象
                FormShowParameter billShowParameter = new FormShowParameter();
                //设置需要打开的单据FormId
                billShowParameter.setFormId(FormShowUtil.BATCH_VIEW_FORM);
                //在主页面新标签页打开
                billShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                //自定义传入参数
                billShowParameter.setCustomParam("voucherId",pkIds);
                //打开单据
                this.getView().showForm(billShowParameter);
                return;

            //全选
            case "selectall":
                int totalRecords = reportList.getTotalRecords();
                // Builds 1-based numbers up to the total record count and passes them to
                // selectRows; a total of 3 gives 1, 2 and 3.
                int[] array = IntStream.range(0, totalRecords).map((index) -> {
                    return index + 1;
                }).toArray();
                reportList.selectRows(array, 1);
                break;
            case "selectall_cancel":
                // Clearing the entry state drops every row selection at once.
                reportList.clearEntryState();
                break;
            case "eafc_select_ok":


                //回写选中数据到父级界面
                int[] backRows = reportList.getEntryState().getSelectedRows();
                // With no selected rows the picker stays open and nothing is returned.
                if (backRows.length == 0)
                    return;

                //+========================获取挑选的参数========================+
                Object parentViewId = this.getView().getFormShowParameter().getCustomParam("parentViewId");
                if(null != parentViewId) {
                    //回传数据
                    Object[] primaryKeyValues = new Object[backRows.length];
                    for (int i=0;i<backRows.length;i++) {
                        primaryKeyValues[i] = reportList.getReportModel().getRowData(backRows[i]).get("eafc_bill_fid");
                    }
                    // The parent receives an array of eafc_bill_fid values in selection order, and
                    // the picker closes right after.
                    this.getView().returnDataToParent(primaryKeyValues);
                    //关闭页面
                    this.getView().close();
                }


         }

    }


    @Override
    protected void filterContainerInit(FilterContainerInitEvent evt, ReportQueryParam param) {
        // The default filter setup runs first. The changes below apply only in picker mode, when
        // both selectdata and arcOrgId are passed.
        super.filterContainerInit(evt, param);
        //如果 customParams 有 selectdata,则表示是挑选 - 由列表传递过来
        Object selectdata =  this.getView().getFormShowParameter().getCustomParam("selectdata");
        Object orgId = this.getView().getFormShowParameter().getCustomParam("arcOrgId");
        if (null != selectdata && null != orgId)
        {
            List<FilterColumn> commonFilterColumns = evt.getCommonFilterColumns();
            for (FilterColumn filterColumn : commonFilterColumns) {
                // Every common filter column whose field name contains org is matched, so more
                // than one column can be narrowed.
                if(filterColumn.getFieldName().contains("org")){
                    //组织过滤默认取传入的 arcOrgId
                    filterColumn.setDefaultValue(String.valueOf(orgId));
                    //下拉项只保留该组织
                    if(filterColumn instanceof CommonFilterColumn){
                        CommonFilterColumn common = (CommonFilterColumn) filterColumn;
                        List<ComboItem> comboItemList = common.getComboItems();
                        // A column without combo items keeps only the default value.
                        if (comboItemList.isEmpty()) continue;
                        // Both sides are compared as longs, so an item valued 100 is kept when
                        // arcOrgId is 100, whatever its string form; all other organisations are
                        // removed from the drop-down.
                        List<ComboItem> filterItems = comboItemList.stream().filter(item -> {return Long.parseLong(item.getValue()) == Long.parseLong(orgId + "");}).collect(Collectors.toList());
                        common.setComboItems(filterItems);
                    }
                }
            }


        }

    }




}
