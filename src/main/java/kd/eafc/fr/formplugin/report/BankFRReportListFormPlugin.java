/*
 * Drives the bank receipt search report list: it sets the caption, toggles three optional columns
 * through a per-user column setting, and routes toolbar operations, hyperlink clicks and row
 * selections to forms opened through FormShowUtil. A parentViewId custom parameter puts the page
 * in picker mode. In that mode afterCreateNewData hides the browsing buttons when selectdata is
 * also passed, hyperlinks respond only when billstatus is "3", and eafc_select_ok returns the
 * selected rows to the parent and closes. Rows are identified everywhere by their eafc_bank_fid
 * value. registerListener connects the report list hyperlinks and the toolbar to this plugin, so
 * it must run for hyperLinkClick and itemClick to fire.
 */
package kd.eafc.fr.formplugin.report;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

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
import kd.bos.login.actions.SerializationUtils;
import kd.bos.mvc.report.ReportView;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportList;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.user.UserConfigServiceHelper;
import kd.eafc.common.helper.ConfigHelper;
import kd.eafc.common.util.formshow.FormShowUtil;
import kd.eafc.fr.common.AbstractFrReportFormPlugin;

import org.apache.commons.lang3.StringUtils;

public class BankFRReportListFormPlugin extends AbstractFrReportFormPlugin implements HyperLinkClickListener {
    // 银行回单检索

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        // The caption is set before the form opens, so the localized title replaces whatever
        // caption the caller passed in.
        e.getFormShowParameter().setCaption(ResManager.loadKDString("银行回单检索","BankFRReportListFormPlugin_0","eafc-fr"));
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        // The query's custom parameters are set to a map holding only isShowVoucher: 1 for the
        // show-voucher operation, 2 for the hide-voucher operation. The refresh then reruns the
        // report with that value.
        Map<String, Object> params = Maps.newHashMap();
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        if ("showvoucher".equals(operateKey)) {// 显示凭证
            params.put("isShowVoucher", 1);
            getQueryParam().setCustomParam(params);
            getView().refresh();
        } else if ("noshowvoucher".equals(operateKey)) {// 不显示凭证
            params.put("isShowVoucher", 2);
            getQueryParam().setCustomParam(params);
            getView().refresh();
        }
        // This is a separate if from the voucher branches. viewxbrl needs exactly one selected
        // row: none or several only show a tip.
        if("viewxbrl".equals(operateKey)){
            ReportList reportList = this.getView().getControl("reportlistap");
            int[] rows = reportList.getEntryState().getSelectedRows();
            if (rows.length == 0) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择行", "BankFRReportListFormPlugin_3", "eafc-fr"));
                return;
            }
            if (rows.length > 1) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择一条数据！", "BankFRReportListFormPlugin_4", "eafc-fr"));
                return;
            }
            DynamicObject rowData = reportList.getReportModel().getRowData(rows[0]);
            // A row with no data or a bank id of 0 is skipped silently, without a tip.
            if(rowData == null || rowData.getLong("eafc_bank_fid") == 0L){
                return;
            }
            Long pkValue = rowData.getLong("eafc_bank_fid");
            // The XBRL list opens only if an eafc_xbrlfile record has fileid equal to this row's
            // bank id; otherwise the user gets a tip.
            boolean exists = QueryServiceHelper.exists("eafc_xbrlfile", new QFilter[]{new QFilter("fileid", "=", pkValue)});
            if (!exists) {
                this.getView().showTipNotification(ResManager.loadKDString("xbrl文件不存在", "BankFRReportListFormPlugin_2", "eafc-fr"));
                return;
            }
            showXbrlFileList(pkValue);
        }
    }

    /**
     * Rewrites cell display values as they are packaged. Only two columns are touched; the others
     * keep their formatted value.
     */
    public void packageData(PackageDataEvent packageDataEvent) {
        ReportColumn source = (ReportColumn) packageDataEvent.getSource();
        if (source != null) {
            String key = source.getFieldKey();
            if (StringUtils.equals("eafc_period_c", key)) {//3.回单期间:1999-11-11 00:00:00
                Object[] values = (Object[])packageDataEvent.getFormatValue();
                if(null != values){
                    String parseTime = values[0].toString();
                    // Cuts the last three characters of the first formatted value, so "1999-11-11
                    // 00:00:00" shows as "1999-11-11 00:00". The string must have at least three
                    // characters.
                    values[0] = parseTime.substring(0, parseTime.length() - 3);
                }


            }
            if("eafc_store_info".equals(key)){
                // Every row shows the fixed text "1" in eafc_store_info, whatever its data.
                // Clicking it is handled by the eafc_store_info case in hyperLinkClick.
                packageDataEvent.setFormatValue("1");
            }
        }
    }


    @Override
    public void registerListener(EventObject e) {
        // The list control may be absent, so the hyperlink listener is added only when it exists.
        // The toolbar listener is always added.
        ReportList list = getControl("reportlistap");
        if(list != null) {
            list.addHyperClickListener(this);
        }
        this.addItemClickListeners("toolbarap");
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        // In picker mode, links work only when the caller passed billstatus "3". Without
        // parentViewId, links always work.
        Object parentViewId = this.getView().getFormShowParameter().getCustomParam("parentViewId");
        if(null != parentViewId) {
            String billstatus = this.getView().getFormShowParameter().getCustomParam("billstatus");
            if(!"3".equals(billstatus)) {
                return;
            }
        }

        String key = evt.getFieldName();
        ReportList reportList = (ReportList) evt.getSource();
        DynamicObject rowData = reportList.getReportModel().getRowData(evt.getRowIndex());
        // Three link fields open a form through showVoucherOfId. eafc_tradeid_c and
        // eafc_file_code_c pass the bank id, while eafc_vnamenum_v passes the voucher id. The
        // shelf-location case calls toString on eafc_bank_fid, so that value must not be null.
        switch (key) {
            case "eafc_tradeid_c"://回单证号
                FormShowUtil.showVoucherOfId(rowData.getString("eafc_bank_fid"), getView());
                break;
            case "eafc_vnamenum_v":// 凭证号
                FormShowUtil.showVoucherOfId(rowData.getString("eafc_voucher_fid"), getView());
                break;
            case "eafc_file_code_c"://归档号
                FormShowUtil.showVoucherOfId(rowData.getString("eafc_bank_fid"), getView());
                break;
            case "eafc_shelf_location_obj_c":
                Object eafcBankFid = rowData.get("eafc_bank_fid");
                FormShowUtil.showStoreManageByBillId(this,eafcBankFid.toString());
                break;
            case "eafc_store_info"://会计档案中显示具体存放位置
                FormShowUtil.showFileLocation(this,rowData.getString("eafc_bank_fid"));
                break;
            default:
                break;
        }
    }

    /**
     * Opens whatever form FormShowUtil.formShowUtils builds for the given id. showBank below does
     * the same.
     */
    private void showVoucher(String voucherUuid) {
        FormShowParameter formShowParameter = FormShowUtil.formShowUtils(voucherUuid);
        this.getView().showForm(formShowParameter);
    }

    private void showBank(String billUuid) {
        FormShowParameter formShowParameter = FormShowUtil.formShowUtils(billUuid);
        this.getView().showForm(formShowParameter);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        ReportList reportList = this.getView().getControl("reportlistap");
        switch (itemKey) {
            case "eafc_batch_view": {
                int[] rows = reportList.getEntryState().getSelectedRows();
                // The list is sized before the empty check; with zero rows the tip is shown and
                // nothing is opened.
                List<Object> pkIds = Lists.newArrayListWithExpectedSize(rows.length);
                if (rows.length == 0) {
                    this.getView().showTipNotification(ResManager.loadKDString("请勾选要调阅的数据", "BankFRReportListFormPlugin_1", "eafc-fr"));
                    return;
                }
                int selectedRowsCount = rows.length;
                // 批量调阅的最大条数
                String maxSize = ConfigHelper.getValueIfEmpty("batch_view_max", "500");
                if (selectedRowsCount > Integer.parseInt(maxSize)) {
                    this.getView().showTipNotification(String.format(ResManager.loadKDString("勾选的调阅数据已超过最大数%s，请重新勾选", "AbstractPreListPlugin_23", "eafc-collect"), maxSize));
                    return;
                }
                for (int i = 0; i < rows.length; ++i) {
                    // Bank ids are collected in selection order. They are passed as voucherId,
                    // together with isVoucherRelation "1", to the batch view form, which opens in
                    // a new main tab.
                    pkIds.add(reportList.getReportModel().getRowData(rows[i]).get("eafc_bank_fid"));
                }
                FormShowParameter billShowParameter = new FormShowParameter();
                billShowParameter.setFormId(FormShowUtil.BATCH_VIEW_FORM);
                billShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                billShowParameter.setCustomParam("voucherId", pkIds);
                billShowParameter.setCustomParam("isVoucherRelation", "1");
                this.getView().showForm(billShowParameter);
                break;
            }
            // The show-info button passes FALSE, meaning not hidden. The hide-info button passes
            // TRUE.
            case "eafc_show_otherinfo":
                refreshColumn(Boolean.FALSE);
                break;
            case "eafc_hide_otherinfo":
                refreshColumn(Boolean.TRUE);
                break;
            case "selectall":
                int totalRecords = reportList.getTotalRecords();
                // The range 0..n-1 is shifted up by one, so 3 total records give the indexes [1,
                // 2, 3].
                int[] array = IntStream.range(0, totalRecords).map(index -> index + 1).toArray();
                reportList.selectRows(array, 1);
                break;
            case "selectall_cancel":
                reportList.clearEntryState();
                break;
            case "eafc_select_ok"://返回所选数据给父页面
                // Does nothing when no rows are selected or the page has no parentViewId. In both
                // cases the parent receives nothing and the page stays open. After returning data,
                // control runs into default, which only breaks.
                int[] backRows = reportList.getEntryState().getSelectedRows();
                if (backRows.length == 0) {
                    return;
                }
                Object parentViewId = this.getView().getFormShowParameter().getCustomParam("parentViewId");
                if(null != parentViewId) {
                    Object[] primaryKeyValues = new Object[backRows.length];
                    for(int i = 0; i < backRows.length; ++i) {
                        primaryKeyValues[i] = reportList.getReportModel().getRowData(backRows[i]).get("eafc_bank_fid");
                    }
                    this.getView().returnDataToParent(primaryKeyValues);
                    this.getView().close();
                }
            default:
                break;
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // configurereport is hidden on every new page. With parentViewId and selectdata, the
        // browsing buttons are hidden and eafc_select_ok is shown. Without parentViewId,
        // eafc_select_ok is hidden. With parentViewId but no selectdata, this code changes no
        // button visibility.
        this.getView().setVisible(false, new String[]{"configurereport"});
        Object parentViewId = this.getView().getFormShowParameter().getCustomParam("parentViewId");
        if(null != parentViewId) {
            Object selectdata = this.getView().getFormShowParameter().getCustomParam("selectdata");
            if (null != selectdata) {
                //批量调阅
                this.getView().setVisible(false, new String[]{"eafc_batch_view"});
                //显示其它字段
                this.getView().setVisible(false, new String[]{"eafc_show_otherinfo"});
                this.getView().setVisible(false, new String[]{"exportexcel"});
                this.getView().setVisible(false, new String[]{"refresh"});
                this.getView().setVisible(false, new String[]{"configurereport"});
                //退出
                this.getView().setVisible(false, new String[]{"close"});
                this.getView().setVisible(true, new String[]{"eafc_select_ok"});
            }
        }else{
            this.getView().setVisible(false, new String[]{"eafc_select_ok"});
        }
        // Each new page starts with the three optional columns hidden, and the call also refreshes
        // the view.
        refreshColumn(Boolean.TRUE);
    }

    /**
     * 隐藏列控制
     * @param isHide 隐藏或显示列，隐藏是TRUE
     */
    private void refreshColumn(Boolean isHide){
        // The same flag is applied to all three columns. The map is serialized to Base64 and saved
        // as the current user's setting under the report-columns key. The following refresh lets
        // the report re-read that setting. The cast requires the view to be a ReportView.
        Map<String, Boolean> map = Maps.newHashMapWithExpectedSize(3);
        // 凭证号
        map.put("eafc_vnamenum_v", isHide);
        // 业务期间
        map.put("eafc_period_new_v", isHide);
        // 归档批次号
        map.put("eafc_archivenum_v", isHide);
        // 更新
        UserConfigServiceHelper.setSetting(Long.parseLong(RequestContext.get().getUserId()),
                "eafc_bank_search_reportlistap_reportcolumnsmap",
                SerializationUtils.serializeToBase64(map));
        // 刷新
        ReportView view = (ReportView)this.getView();
        view.refresh();
    }

    @Override
    protected void filterContainerInit(FilterContainerInitEvent evt, ReportQueryParam param) {
        super.filterContainerInit(evt,param);

        // Runs only when both selectdata and arcOrgId are passed. Each common filter whose field
        // name contains "org" then defaults to that org. Its combo options are cut down to those
        // whose value equals the org numerically, so an option "100" survives for orgId 100. Empty
        // combo lists are left alone, and non-numeric values make parseLong throw.
        Object selectdata = this.getView().getFormShowParameter().getCustomParam("selectdata");
        Object orgId = this.getView().getFormShowParameter().getCustomParam("arcOrgId");
        if(null != selectdata && null != orgId) {
            List<FilterColumn> commonFilterColumns = evt.getCommonFilterColumns();

            for (FilterColumn filterColumn : commonFilterColumns) {
                if(filterColumn.getFieldName().contains("org")) {
                    filterColumn.setDefaultValue(String.valueOf(orgId));
                    if(filterColumn instanceof CommonFilterColumn) {
                        CommonFilterColumn common = (CommonFilterColumn)filterColumn;
                        List<ComboItem> comboItemList = common.getComboItems();
                        if(comboItemList.isEmpty()) {
                            continue;
                        }

                        List<ComboItem> filterItems = comboItemList.stream().filter((item) -> {
                            return Long.parseLong(item.getValue()) == Long.parseLong(orgId + "");
                        }).collect(Collectors.toList());
                        common.setComboItems(filterItems);
                    }
                }
            }
        }

    }
}
