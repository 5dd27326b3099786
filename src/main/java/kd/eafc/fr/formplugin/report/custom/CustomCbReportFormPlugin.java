/*
 * Ties a report page to the business type whose layout report matches the page's form id, and
 * drives its toolbar, hyperlinks and column layout from that business type. afterCreateNewData
 * finds the business type, caches its DTO as JSON in the page cache and then reads it back through
 * getBusinessTypeDto, as do beforeQuery, the batch view action and refreshColumn, so that cache
 * entry must be written before any of them run. Toolbar buttons are shown or hidden depending on
 * whether the page was opened from a parent view, and in selection mode. In selection mode the
 * chosen bill ids are returned to the parent. Voucher-related columns are switched on or off
 * through a per-user report column setting followed by a view refresh.
 */
package kd.eafc.fr.formplugin.report.custom;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.IntStream;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.FilterContainerInitEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.login.actions.SerializationUtils;
import kd.bos.mvc.report.ReportView;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportList;
import kd.bos.report.events.SortAndFilterEvent;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.user.UserConfigServiceHelper;
import kd.eafc.common.dto.archive.BusinessTypeConfig;
import kd.eafc.common.dto.category.BusinessTypeDto;
import kd.eafc.common.helper.ConfigHelper;
import kd.eafc.common.util.StringUtil;
import kd.eafc.common.util.formshow.FormShowUtil;
import kd.eafc.fr.common.AbstractFrReportFormPlugin;

import org.apache.commons.lang3.StringUtils;

/**
 * 通用报表
 */
public class CustomCbReportFormPlugin extends AbstractFrReportFormPlugin implements HyperLinkClickListener {

    /**
     * Page cache key for the business type DTO JSON; written only in afterCreateNewData and read
     * by getBusinessTypeDto.
     */
    private static final String CACHE_BUSINESS_DTO = "EAFC_CACHE_BUSINESS_DTO";

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        String formId = formShowParameter.getFormId();
        DynamicObjectCollection businessTypes = QueryServiceHelper.query(
                "eafc_business_type", "number",
                new QFilter("fpy_layout_report", "=", formId).toArray());
        if (!businessTypes.isEmpty()) {
            DynamicObject businessType = businessTypes.get(0);
            BusinessTypeDto businessTypeDto = BusinessTypeConfig.getBusinessObjCacheByBusNum(businessType.getString("number"));
            this.getView().getPageCache().put(CACHE_BUSINESS_DTO, JSONObject.toJSONString(businessTypeDto));
        }
        this.getView().setVisible(false, "configurereport");
        Object parentViewId = getView().getFormShowParameter().getCustomParam("parentViewId");
        // A parentViewId means another view opened this report. A selectdata parameter on top of
        // that puts the page in selection mode, where the confirm button replaces the other
        // actions.
        if (null != parentViewId) {
            this.getView().setVisible(false, "selectall");
            Object selectdata = getView().getFormShowParameter().getCustomParam("selectdata");
            if (null != selectdata) {
                this.getView().setVisible(false, "eafc_batch_view");
                this.getView().setVisible(false, "eafc_show_otherinfo");
                this.getView().setVisible(false, "exportexcel");
                this.getView().setVisible(false, "refresh");
                this.getView().setVisible(false, "configurereport");
                this.getView().setVisible(false, "close");
                this.getView().setVisible(true, "eafc_select_ok");
            }
        } else {
            this.getView().setVisible(false, "eafc_select_ok");
        }

        BusinessTypeDto businessTypeDto = this.getBusinessTypeDto();
        if (!businessTypeDto.isRelVoucher()) {
            this.getView().setVisible(false, "eafc_show_otherinfo");
        }
        // The page opens with the voucher columns in their hidden state, matching the
        // eafc_hide_otherinfo action.
        this.refreshColumn(Boolean.TRUE);
    }

    /**
     * Throws KDBizException when the cache entry is blank. Each call deserializes a new object, so
     * changes made to the returned DTO are not written back to the cache.
     */
    protected BusinessTypeDto getBusinessTypeDto() {
        String dtoJson = this.getView().getPageCache().get(CACHE_BUSINESS_DTO);
        if (StringUtil.isBlank(dtoJson)) {
            throw new KDBizException(ResManager.loadKDString("不存在分类dto,请重新进入报表",
                    "CustomCbReportFormPlugin_0", "eafc-fr", new Object[0]));
        }
        return JSONObject.parseObject(dtoJson, BusinessTypeDto.class);
    }

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        // The caption is the business type name plus a localized suffix. When no business type
        // references this form id, opening is cancelled with a message instead.
        super.preOpenForm(e);
        FormShowParameter showParameter = e.getFormShowParameter();
        String formId = showParameter.getFormId();
        DynamicObjectCollection businessTypes = QueryServiceHelper.query(
                "eafc_business_type", "name",
                new QFilter("fpy_layout_report", "=", formId).toArray());
        if (!businessTypes.isEmpty()) {
            DynamicObject businessType = businessTypes.get(0);
            e.getFormShowParameter().setCaption(businessType.getString("name")
                    + ResManager.loadKDString("检索", "CustomCbReportFormPlugin_1", "eafc-fr", new Object[0]));
            return;
        }
        e.setCancelMessage(ResManager.loadKDString("分类配置找不到当前分类对应报表,请进入配置",
                "CustomCbReportFormPlugin_2", "eafc-fr", new Object[0]));
        e.setCancel(true);
    }

    @Override
    public void beforeQuery(ReportQueryParam queryParam) {
        super.beforeQuery(queryParam);
        BusinessTypeDto businessTypeDto = this.getBusinessTypeDto();
        // Hands the whole DTO as JSON, and its number, to the query side through custom parameters
        // under these two keys.
        queryParam.getCustomParam().put("CUS_TYPE_BUSINESS_DTO", JSONObject.toJSONString(businessTypeDto));
        queryParam.getCustomParam().put("CUS_TYPE_BUSINESS_NUM", businessTypeDto.getNumber());
    }


    @Override
    public void setSortAndFilter(List<SortAndFilterEvent> allColumns) {
        super.setSortAndFilter(allColumns);
        for (SortAndFilterEvent event : allColumns) {
            // Runs after the superclass, so every column ends up filterable and sortable whatever
            // the superclass set.
            event.setFilter(true);
            // 所有列都设为可排序
            event.setSort(true);
        }
    }


    @Override
    protected void filterContainerInit(FilterContainerInitEvent contInitEvent, ReportQueryParam queryParam) {
        super.filterContainerInit(contInitEvent, queryParam);
    }

    /**
     * Only the eafc_period_v column's display value is rewritten. Other columns, and events
     * without a ReportColumn source, are left unchanged.
     */
    public void packageData(PackageDataEvent packageDataEvent) {
        ReportColumn source = (ReportColumn) packageDataEvent.getSource();
        if (source == null) {
            return;
        }
        String fieldKey = source.getFieldKey();
        if (StringUtils.equals("eafc_period_v", fieldKey)) {
            Object[] formatValue = (Object[]) packageDataEvent.getFormatValue();
            if (formatValue == null) {
                return;
            }
            // 去掉期间显示值的最后三位
            String dateStr = formatValue[0].toString();
            // Drops the last three characters of the first display value in place. For example,
            // "ABCDEFG" becomes "ABCD". The value must have at least three characters.
            dateStr = dateStr.substring(0, dateStr.length() - 3);
            formatValue[0] = dateStr;
        }
    }

    /**
     * Hyperlink clicks on the report list and item clicks on toolbarap are both routed to this
     * plugin's handlers below.
     */
    @Override
    public void registerListener(EventObject e) {
        // 为超级链接加上监听
        ReportList list = this.getControl("reportlistap");
        if (list != null) {
            list.addHyperClickListener(this);
        }
        addItemClickListeners(new String[]{"toolbarap"});
    }

    /**
     * 点击超级链接事件
     */
    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        // When the page was opened from a parent view, links only act if the billstatus parameter
        // equals "3"; otherwise the click does nothing.
        Object parentViewId = this.getView().getFormShowParameter().getCustomParam("parentViewId");
        if (null!=parentViewId){
            String billstatus = this.getView().getFormShowParameter().getCustomParam("billstatus");
            if (!"3".equals(billstatus)){
                return;
            }
        }
        String key = evt.getFieldName();
        ReportList reportList = (ReportList) evt.getSource();
        // The clicked row's data is read from the report model by the event's row index.
        DynamicObject rowData = reportList.getReportModel().getRowData(evt.getRowIndex());

        // A bill number link opens the bill whose id is eafc_bill_fid parsed as a long, which
        // throws NumberFormatException if that value is not numeric. A voucher number link opens
        // the voucher with voucher_id. Any other link field does nothing.
        switch (key) {
            case "eafc_billno_b":
                /**
                 * 单据编号打开详情页
                 */
                FormShowUtil.showSingleFileOfBaseBillId(
                        ResManager.loadKDString("查看单据", "CustomCbReportFormPlugin_3", "eafc-fr", new Object[0]),
                        Long.parseLong(rowData.getString("eafc_bill_fid")), this.getView());
                break;
            case "eafc_vnamenum_v":
                /**
                 * 凭证编号字段
                 */
                FormShowUtil.showVoucherOfId(rowData.getString("voucher_id"), this.getView());
                break;
            default:
                break;
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        // Looked up once here for the selection-related cases below.
        ReportList reportList = this.getView().getControl("reportlistap");
        switch (itemKey) {
            case "eafc_batch_view":
                // 批量查看
                int[] rows = reportList.getEntryState().getSelectedRows();
                List<Object> pkIds = Lists.newArrayListWithExpectedSize(rows.length);
                // With no rows ticked, a tip is shown and no form opens.
                if (rows.length == 0) {
                    this.getView().showTipNotification(ResManager.loadKDString("请勾选要调阅的数据",
                            "CustomCbReportFormPlugin_4", "eafc-fr", new Object[0]));
                    return;
                }
                int selectedRowsCount = rows.length;
                // The limit comes from the batch_view_max config and defaults to "500". With that
                // default, ticking 501 rows shows the tip and stops. A non-numeric config value
                // makes parseInt throw.
                String maxSize = ConfigHelper.getValueIfEmpty("batch_view_max", "500");
                if (selectedRowsCount > Integer.parseInt(maxSize)) {
                    this.getView().showTipNotification(String.format(ResManager.loadKDString("勾选的调阅数据已超过最大数%s，请重新勾选",
                            "AbstractPreListPlugin_23", "eafc-collect", new Object[0]), maxSize));
                    return;
                }
                for (int i = 0; i < rows.length; i++) {
                    // Bill ids are collected in the order the selected rows are reported.
                    Object fid = reportList.getReportModel().getRowData(rows[i]).get("eafc_bill_fid");
                    pkIds.add(fid);
                }
                BusinessTypeDto businessTypeDto = this.getBusinessTypeDto();
                FormShowParameter billShowParameter = new FormShowParameter();
                billShowParameter.setFormId(FormShowUtil.BATCH_VIEW_FORM);
                billShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                // Despite the key name, this list holds the eafc_bill_fid values of the selected
                // rows.
                billShowParameter.setCustomParam("voucherId", pkIds);
                // Uses the same keys as beforeQuery: the business type JSON, and its number, which the
                // details form reads.
                billShowParameter.setCustomParam("CUS_TYPE_BUSINESS_DTO", JSONObject.toJSONString(businessTypeDto));
                billShowParameter.setCustomParam("CUS_TYPE_BUSINESS_NUM", businessTypeDto.getNumber());
                this.getView().showForm(billShowParameter);
                break;
            case "eafc_show_otherinfo":
                //显示全部
                this.refreshColumn(Boolean.FALSE);
                break;
            case "eafc_hide_otherinfo":
                //隐藏全部
                this.refreshColumn(Boolean.TRUE);
                break;
            case "selectall":
                int totalRecords = reportList.getTotalRecords();
                // Builds row numbers 1 to totalRecords, shifted by one from the zero-based range.
                // For example, 3 records give [1, 2, 3].
                int[] array = IntStream.range(0, totalRecords).map(row -> row + 1).toArray();
                reportList.selectRows(array, 1);
                break;
            case "selectall_cancel":
                // Clears the list's entry state, which is where the other cases read the selected
                // rows from.
                reportList.clearEntryState();
                break;
            case "eafc_select_ok":
                //	选择完成
                int[] backRows = reportList.getEntryState().getSelectedRows();
                // With nothing selected, the click is ignored and the page stays open.
                if (backRows.length == 0) {
                    return;
                }
                Object parentViewId = this.getView().getFormShowParameter().getCustomParam("parentViewId");
                // Without a parent view there is no one to return data to, so nothing happens.
                if (null != parentViewId) {
                    Object[] primaryKeyValues = new Object[backRows.length];
                    for (int i = 0; i < backRows.length; i++) {
                        Object fid = reportList.getReportModel().getRowData(backRows[i]).get("eafc_bill_fid");
                        primaryKeyValues[i] = fid;
                    }
                    // Returns the selected bill ids in selection order, then closes this page.
                    this.getView().returnDataToParent(primaryKeyValues);
                    this.getView().close();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Every entry in the map is set to true. For a voucher-related type, hideVoucher TRUE adds the
     * three voucher column keys, while FALSE leaves them out, so only eafc_archivenum_b and
     * eafc_period_new_b are listed. For other types the three voucher keys are always listed,
     * whatever the argument. The map is saved as the user's report column setting and the view is
     * refreshed.
     */
    private void refreshColumn(Boolean hideVoucher) {
        Map<String, Boolean> map = Maps.newHashMapWithExpectedSize(3);
        BusinessTypeDto businessTypeDto = this.getBusinessTypeDto();
        if (businessTypeDto.isRelVoucher()) {
            if (hideVoucher) {
                map.put("eafc_vnamenum_v", hideVoucher);
                map.put("eafc_archivenum_v", hideVoucher);
                map.put("eafc_period_new_v", hideVoucher);
            }
            map.put("eafc_archivenum_b", true);
            map.put("eafc_period_new_b", true);
        } else {
            map.put("eafc_vnamenum_v", true);
            map.put("eafc_archivenum_v", true);
            map.put("eafc_period_new_v", true);
        }
        // The setting key is the entity id plus a fixed suffix. It is stored under the current
        // user's id parsed as a long, with the map serialized to Base64.
        String entityId = this.getView().getEntityId();
        // 按当前用户保存报表列设置
        UserConfigServiceHelper.setSetting(Long.parseLong(RequestContext.get().getUserId()), entityId + "_reportlistap_reportcolumnsmap",
                SerializationUtils.serializeToBase64(map));
        // The cast requires this view to be a ReportView. The refresh runs after the setting is
        // saved, so the reloaded list is built with the new map in place.
        ReportView reportView = (ReportView) this.getView();
        reportView.refresh();
    }
}
