/*
 * Drives an invoice search report page: it sets the caption, toolbar visibility and filter
 * defaults as the form opens, reformats some cells as rows render, and sends toolbar and hyperlink
 * clicks on to other forms. When the page is opened with a "parentViewId" custom parameter it
 * works as a picker: the select-ok button hands the selected rows' "eafc_invoice_fid" values back
 * to the caller and closes the page, and hyperlinks only respond for the allowed bill status.
 * Column visibility is written as a per-user setting and the report view is then refreshed, so
 * refreshColumn runs both at creation and from the show and hide toolbar items.
 */
package kd.eafc.fr.formplugin.report;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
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
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.login.actions.SerializationUtils;
import kd.bos.mvc.report.ReportView;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportList;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.user.UserConfigServiceHelper;
import kd.eafc.common.helper.ConfigHelper;
import kd.eafc.common.util.formshow.FormShowUtil;
import kd.eafc.fr.common.AbstractFrReportFormPlugin;

import org.apache.commons.lang3.StringUtils;

/**
 * 发票检索界面插件类
 */
public class InvoiceFRReportFormPlugin extends AbstractFrReportFormPlugin implements HyperLinkClickListener {

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        final FormShowParameter formShowParameter = e.getFormShowParameter();

        //设置表单标题，便于联查区分。
        formShowParameter.setCaption(ResManager.loadKDString("发票检索", "InvoiceFRReportFormPlugin_0", "eafc-fr", new Object[0]));
    }

    @Override
    public void registerListener(EventObject e) {
        // Clicks on items of the "toolbarap" toolbar are what route into itemClick below.
        final String[] itemKeys = new String[]{
                "toolbarap"
        };
        this.addItemClickListeners(itemKeys);

        //超链接监听
        ReportList list = this.getControl("reportlistap");
        // With the null guard, a layout without the report list control still opens;
        // hyperLinkClick is then never called.
        if (list != null) {
            list.addHyperClickListener(this);
        }
    }

    /**
     * Called once per rendered cell; the source column's field key decides which, if any,
     * adjustment applies.
     */
    public void packageData(PackageDataEvent packageDataEvent) {
        final ReportColumn source = (ReportColumn) packageDataEvent.getSource();
        if (source != null) {
            final String key = source.getFieldKey();
            //格式化日期，将秒去除
            if (StringUtils.equals("eafc_period", key)) {
                final Object[] values = (Object[]) packageDataEvent.getFormatValue();
                if (null != values) {
                    final String parseTime = values[0].toString();
                    // Drops the last three characters of the first formatted value, so a time part
                    // such as 10:20:30 becomes 10:20; the value needs at least three characters.
                    values[0] = parseTime.substring(0, parseTime.length() - 3);
                }
            } else if (StringUtils.equals("eafc_view_item", key)) {
                DynamicObject rowData = packageDataEvent.getRowData();
                // The view-item cell keeps its text only when the row's invoice_type.number is one
                // of "1" to "5"; any other type, including a missing one, shows an empty cell.
                if (!Arrays.asList(new String[]{"1", "2", "3", "4", "5"}).contains(rowData.getString("invoice_type.number"))){
                    packageDataEvent.setFormatValue("");
                }
            }

            //库位信息先置为固定值
            ReportColumn column = (ReportColumn) packageDataEvent.getSource();
            // This check runs for every column, after the branches above, so the store-info cell
            // shows "1" whatever the row holds.
            if("eafc_store_info".equals(column.getFieldKey())){
                packageDataEvent.setFormatValue("1");
            }
        }
    }

    /**
     * 组织F7仅可选择档案组织中配置的组织
     *
     * @param evt 事件对象
     */
    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent evt) {
        String entityId = evt.getRefEntityId();
        // Only the organisation F7 is narrowed; F7 selects for other entities pass through
        // unchanged.
        if (StringUtils.equals(entityId, "bos_org")) {
            Map<Object, DynamicObject> allOrgMap = BusinessDataServiceHelper.loadFromCache("eafc_arc_org", "eafc_orgfield", null);
            Collection<DynamicObject> allOrg = allOrgMap.values();
            // Collects the organisation id referenced by each eafc_arc_org record; duplicate ids
            // do not change the result of the "in" filter.
            List<Long> ids = allOrg.stream().map(v -> v.getDynamicObject("eafc_orgfield").getLong("id")).collect(Collectors.toList());
            // Appended to the event's existing filters, so any other restriction on the F7 still
            // applies.
            evt.getQfilters().add(new QFilter("id", "in", ids));
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        final String itemKey = evt.getItemKey();
        // Looked up once here and shared by the selection cases below.
        ReportList reportList = this.getView().getControl("reportlistap");
        switch (itemKey) {
            case "show_otherinfo":
                // The flag is the hide value: FALSE puts the related columns back on show, TRUE in
                // the next case hides them.
                refreshColumn(Boolean.FALSE);
                break;
            case "hide_otherinfo":
                refreshColumn(Boolean.TRUE);
                break;
            case "selectall":
                int totalRecords = reportList.getTotalRecords();
                // Builds row numbers starting from 1, e.g. totalRecords 3 gives {1, 2, 3}.
                int[] array = IntStream.range(0, totalRecords).map(i -> i + 1).toArray();
                reportList.selectRows(array, 1);
                break;
            case "selectall_cancel":
                reportList.clearEntryState();
                break;
            case "eafc_select_ok":
                int[] backRows = reportList.getEntryState().getSelectedRows();
                // With nothing selected the button does nothing and shows no message.
                if (backRows.length == 0) {
                    return;
                }
                Object parentViewId = this.getView().getFormShowParameter().getCustomParam("parentViewId");
                // Rows are returned only in picker mode; opened on its own the page ignores this
                // button, which afterCreateNewData also hides there.
                if (null != parentViewId) {
                    Object[] primaryKeyValues = new Object[backRows.length];
                    for (int i = 0; i < backRows.length; i++) {
                        // One key per selected row, in the order the selection returns them.
                        primaryKeyValues[i] = reportList.getReportModel().getRowData(backRows[i]).get("eafc_invoice_fid");
                    }
                    // The data is returned before close so the parent receives it.
                    this.getView().returnDataToParent(primaryKeyValues);
                    this.getView().close();
                }
                break;
            case "eafc_batch_view":
                //批量调阅
                final int[] rows = reportList.getEntryState().getSelectedRows();
                List<Object> pkIds = Lists.newArrayListWithExpectedSize(rows.length);

                // Checked after the list is created but before any lookup, so an empty selection
                // only shows a tip.
                if (rows.length == 0) {
                    getView().showTipNotification(ResManager.loadKDString("请勾选要调阅的数据", "InvoiceFRReportFormPlugin_1", "eafc-fr",new Object[0]));
                    return;
                }
                //校验最大调阅数量
                int selectedRowsCount = rows.length;
                // The limit is read as text with "500" as default and parsed, so the configured
                // value must be an integer string.
                String maxSize = ConfigHelper.getValueIfEmpty("batch_view_max", "500");
                // With the default, selecting 501 rows shows the tip with 500 and opens nothing.
                if (selectedRowsCount > Integer.parseInt(maxSize)) {
                    getView().showTipNotification(String.format(
                            ResManager.loadKDString("勾选的调阅数据已超过最大数%s，请重新勾选",
                                    "AbstractPreListPlugin_23",
                                    "eafc-collect",
                                    new Object[0]), maxSize));
                    return;
                }

                List<Object> serialNum = new ArrayList<>(rows.length);
                List<Object> invoiceCode = new ArrayList<>(rows.length);
                //根据发票流水号和发票代码查找发票id
                for (int i = 0; i < rows.length; i++) {
                    // Each selected row costs one load of eafc_invoice, matched on both serial
                    // number and invoice code, so pkIds keeps the same order as rows.
                    serialNum.add(reportList.getReportModel().getRowData(rows[i]).get("serial_no_c"));
                    invoiceCode.add(reportList.getReportModel().getRowData(rows[i]).get("invoice_code_c"));
                    QFilter serialNoQf = new QFilter("serial_no", "=", serialNum.get(i));
                    QFilter invoiceCodeQf = new QFilter("invoice_code", "=", invoiceCode.get(i));
                    QFilter invoiceQf = serialNoQf.and(invoiceCodeQf);
                    DynamicObject[] invoices = BusinessDataServiceHelper.load("eafc_invoice", "id", invoiceQf.toArray());
                    // Only the first loaded invoice's id is used for each row.
                    pkIds.add(invoices[0].get("id"));
                }

                final FormShowParameter billShowParameter = new FormShowParameter();
                // Opens the batch-view form in a new main tab, passing the collected ids as
                // "voucherId" together with fixed source and relation flags.
                billShowParameter.setFormId(FormShowUtil.BATCH_VIEW_FORM);
                billShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                billShowParameter.setCustomParam("voucherId", pkIds);
                billShowParameter.setCustomParam("sourceType", "3");
                billShowParameter.setCustomParam("isVoucherRelation", "1");
                this.getView().showForm(billShowParameter);
                break;
            default:
                break;
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // The parent's setup runs first, then toolbar visibility is adjusted for the way the page
        // was opened.
        super.afterCreateNewData(e);
        getView().setVisible(false, new String[]{"configurereport"});
        Object parentViewId = this.getView().getFormShowParameter().getCustomParam("parentViewId");
        // In picker mode with "selectdata" the standard toolbar items are hidden and only
        // select-ok is shown; picker mode without "selectdata" leaves select-ok as the layout has
        // it.
        if (null != parentViewId) {
            Object selectdata = this.getView().getFormShowParameter().getCustomParam("selectdata");
            if (null != selectdata) {
                getView().setVisible(false, new String[]{"show_otherinfo"});
                getView().setVisible(false, new String[]{"exportexcel"});
                getView().setVisible(false, new String[]{"refresh"});
                getView().setVisible(false, new String[]{"configurereport"});
                getView().setVisible(false, new String[]{"close"});
                getView().setVisible(true, new String[]{"eafc_select_ok"});
            }
        } else {
            getView().setVisible(false, new String[]{"eafc_select_ok"});
        }
        // Runs on every open, so the listed columns start hidden and the saved user setting is
        // reset to hidden each time.
        refreshColumn(Boolean.TRUE);
    }

    /**
     * 超链接点击事件
     *
     * @param evt 事件对象
     */
    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        Object parentViewId = this.getView().getFormShowParameter().getCustomParam("parentViewId");
        // Outside picker mode every hyperlink is active; in picker mode the bill status check
        // below decides.
        if (null != parentViewId) {
            // billstatus must have been passed as a String; any other type throws.
            String billstatus = this.getView().getFormShowParameter().getCustomParam("billstatus");
            //从父页面打开时，仅单据状态为3时可联查
            if (!"3".equals(billstatus)) {
                return;
            }
        }

        final String key = evt.getFieldName();
        ReportList reportList = (ReportList) evt.getSource();
        // The clicked row is read from the report model by the event's row index and serves every
        // case below.
        final DynamicObject rowData = reportList.getReportModel().getRowData(evt.getRowIndex());

        switch (key) {
            case "eafc_billno_b":
                String billUuid = rowData.getString("bill_uuid");
                // A blank or "-" bill uuid means no source document, so the click does nothing.
                if (!StringUtils.isBlank(billUuid) && !"-".equals(billUuid)) {
                    //查看原始凭证
                    FormShowUtil.showVoucherOfUuid(rowData.getString("bill_uuid"), getView());
                }
                break;
            case "eafc_vnamenum_v":
                //查看凭证
                FormShowUtil.showVoucherOfUuid(rowData.getString("voucher_uuid"), getView());
                break;
            case "serial_no_c":
                //查看发票
                String serialNo = rowData.getString("serial_no_c");
                // Looked up by serial number alone; see showInvoice.
                showInvoice(serialNo);
                break;
            case "eafc_view_item_c":
                //查看明细
                String invoiceType = rowData.getString("invoice_type_c.number");
                this.showInvoiceItem(rowData.getString("serial_no_c"), invoiceType);
                break;
            case "eafc_file_code_c":
                //查看发票文件
                Long invoiceFid = rowData.getLong("eafc_invoice_fid");
                // A zero id means the row has no linked invoice, so a tip is shown instead of a
                // file.
                if (invoiceFid != 0) {
                    FormShowUtil.showSingleFileOfInvoiceId(ResManager.loadKDString("查看发票", "InvoiceFRReportFormPlugin_2", "eafc-fr", new Object[0]), invoiceFid, this.getView());
                } else {
                    getView().showTipNotification(ResManager.loadKDString("没有找到对应的单据", "InvoiceFRReportFormPlugin_3", "eafc-fr",new Object[0]));
                }
                break;
            //查看库位信息
            case "eafc_store_info":
                // The invoice id is passed as a string here, unlike the numeric id used for the
                // file view.
                FormShowUtil.showFileLocation(this, rowData.getString("eafc_invoice_fid"));
                break;
            default:
                break;
        }
    }

    /**
     * 列表隐藏或展示字段
     */
    private void refreshColumn(Boolean hide) {
        // All four voucher and bill columns get the same flag: TRUE from hide_otherinfo and at
        // creation, FALSE from show_otherinfo; the map is then Base64-serialized and stored under
        // the current user's id.
        Map<String, Boolean> map = Maps.newHashMapWithExpectedSize(4);
        //凭证、单据相关列的显示设置
        map.put("eafc_vnamenum_v", hide);
        map.put("eafc_billno_b", hide);
        map.put("eafc_archivenum_v", hide);
        map.put("eafc_period_new_v", hide);
        //保存当前用户的列设置
        UserConfigServiceHelper.setSetting(Long.parseLong(RequestContext.get().getUserId()), "eafc_fr_invoice_report_reportlistap_reportcolumnsmap", SerializationUtils.serializeToBase64(map));
        //重新计算、刷新字段
        ReportView view = (ReportView) this.getView();
        // Refreshing after the setting is stored lets the report re-read its columns; the cast
        // needs the view to be a ReportView.
        view.refresh();
    }

    /**
     * 查看发票详情
     */
    private void showInvoice(String serialNo) {
        QFilter serialNoQf = new QFilter("serial_no", "=", serialNo);
        // Matches on serial_no only; when no invoice has that number nothing is shown.
        DynamicObject mainInvoice = QueryServiceHelper.queryOne("eafc_invoice", "id", new QFilter[]{serialNoQf});
        if (mainInvoice != null) {
            String dataPkId = mainInvoice.getString("id");
            FormShowUtil.showInvoiceOfId(dataPkId, getView());
        }
    }

    /**
     * 查看发票明细
     * 根据发票类型判断逻辑，若为机票类型，弹出机票明细框，其他的弹出增值税发票明细
     *
     * @param serialNo 发票流水号
     */
    private void showInvoiceItem(String serialNo, String invoiceType) {
        final FormShowParameter billShowParameter = new FormShowParameter();
        // Only the type number "28" opens eafc_invoice_detail_air; every other value, null
        // included, opens eafc_invoice_detail_zzs, both modal and with the same serialNo and
        // invoiceType parameters.
        if ("28".equals(invoiceType)) {
            billShowParameter.setFormId("eafc_invoice_detail_air");
            //弹窗布局展示
            billShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            billShowParameter.setCustomParam("serialNo", serialNo);
            billShowParameter.setCustomParam("invoiceType", invoiceType);
            //跳到明细列表界面
            this.getView().showForm(billShowParameter);
        } else {
            billShowParameter.setFormId("eafc_invoice_detail_zzs");
            //弹窗布局展示
            billShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            billShowParameter.setCustomParam("serialNo", serialNo);
            billShowParameter.setCustomParam("invoiceType", invoiceType);
            //跳到明细列表界面
            this.getView().showForm(billShowParameter);
        }
    }

    @Override
    protected void filterContainerInit(FilterContainerInitEvent evt, ReportQueryParam param) {
        // The parent's initialisation runs first; the defaults below apply only when both
        // "selectdata" and "arcOrgId" were passed in.
        super.filterContainerInit(evt, param);
        Object selectdata = this.getView().getFormShowParameter().getCustomParam("selectdata");
        Object orgId = this.getView().getFormShowParameter().getCustomParam("arcOrgId");
        if (null != selectdata && null != orgId) {
            final List<FilterColumn> commonFilterColumns = evt.getCommonFilterColumns();

            for (FilterColumn filterColumn : commonFilterColumns) {
                //组织添加默认值
                if (filterColumn.getFieldName().contains("org")) {
                    filterColumn.setDefaultValue(String.valueOf(orgId));

                    if (filterColumn instanceof CommonFilterColumn) {
                        CommonFilterColumn common = (CommonFilterColumn) filterColumn;
                        List<ComboItem> comboItemList = common.getComboItems();
                        // A filter without combo items keeps the default set above and is
                        // otherwise left as is.
                        if (comboItemList.isEmpty()) {
                            continue;
                        }
                        //去除其他组织
                        List<ComboItem> filterItems = comboItemList.stream().filter(item -> Long.parseLong(item.getValue()) == Long.parseLong(orgId + "")).collect(Collectors.toList());
                        common.setComboItems(filterItems);

                    }

                }

            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        // Only the viewxbrl operation is handled here; every other operation just gets the
        // parent's handling.
        if ("viewxbrl".equals(operateKey)) {
            ReportList reportList = this.getView().getControl("reportlistap");
            final int[] rows = reportList.getEntryState().getSelectedRows();
            // Exactly one row must be selected: none and more than one each show their own tip.
            if (rows.length == 0) {
                getView().showTipNotification(ResManager.loadKDString("请选择行", "InvoiceFRReportFormPlugin_5", "eafc-fr", new Object[0]));
                return;
            }
            if(rows.length >1){
                getView().showTipNotification(ResManager.loadKDString("请选择一条数据！", "InvoiceFRReportFormPlugin_6", "eafc-fr", new Object[0]));
                return;
            }
            DynamicObject rowData = reportList.getReportModel().getRowData(rows[0]);
            // A missing row or a zero invoice id ends the operation without a message.
            if(rowData == null || rowData.getLong("eafc_invoice_fid")== 0 ){
                return;
            }
            Long pkValue = rowData.getLong("eafc_invoice_fid");
            // The XBRL file list is opened only when eafc_xbrlfile holds a record whose fileid
            // equals the invoice id.
            if (!QueryServiceHelper.exists("eafc_xbrlfile", new QFilter[]{new QFilter("fileid", "=", pkValue)})) {
                getView().showTipNotification(ResManager.loadKDString("xbrl文件不存在", "InvoiceFRReportFormPlugin_4", "eafc-fr", new Object[0]));
                return;
            }
            showXbrlFileList(pkValue);
        }
    }
}
