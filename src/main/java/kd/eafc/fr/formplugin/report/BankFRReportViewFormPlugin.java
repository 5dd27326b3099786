/*
 * Configures the bank receipt report view, chiefly when it is embedded in a parent whose entity is
 * eafc_voucher_pilot_view. In that case beforeBindData hides the filter panel and updates the
 * toolbar metadata. filterContainerInit presets book type, organization and a one-month date range
 * from the parent's orgId, bookTypeId and periodStr parameters. Whenever a parent view exists,
 * filterArcOrg also narrows the organization filters if selectdata and arcOrgId were passed.
 * setSortAndFilter turns on sorting and filtering for every column, and the remaining overrides
 * only delegate to the base class.
 */
package kd.eafc.fr.formplugin.report;

import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.entity.report.ReportQueryParam;
import kd.bos.filter.CommonDateFilterColumn;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.FilterContainerInitEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.report.events.SortAndFilterEvent;
import kd.eafc.common.plugin.AbstractCommonReportFormPlugin;
import kd.eafc.common.util.DateUtils;
import kd.eafc.common.util.EafcUtil;

/**
 * <p>
 * 银行回单报表视图
 * </p>
 */
public class BankFRReportViewFormPlugin extends AbstractCommonReportFormPlugin {

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        IFormView parentView = this.getView().getParentView();
        // With no parent view, the page keeps its filter panel and toolbar unchanged.
        if(parentView == null){
            return;
        }
        String entityId = parentView.getEntityId();
        if("eafc_voucher_pilot_view".equals(entityId)){
            // 隐藏过滤面板
            this.getView().setVisible(false, "filtercontainerap");
            // 隐藏按钮
            Map<String, Object> ctrl = new HashMap<>();
            ctrl.put("vi", "");
            this.getView().updateControlMetadata("toolbarap", ctrl);
        }
    }

    @Override
    protected void filterContainerInit(FilterContainerInitEvent evt, ReportQueryParam queryParam) {
        super.filterContainerInit(evt, queryParam);
        List<FilterColumn> commonFilterColumns = evt.getCommonFilterColumns();
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        IFormView parentView = this.getView().getParentView();
        if(parentView == null){
            // This early return also skips filterArcOrg, so the arc-org narrowing applies only
            // when a parent view exists.
            return;
        }
        String entityId = parentView.getEntityId();
        if("eafc_voucher_pilot_view".equals(entityId)){
            // 父页面传入的参数
            String orgId = showParameter.getCustomParam("orgId") + "";
            String bookTypeId = showParameter.getCustomParam("bookTypeId") + "";
            String periodStr = showParameter.getCustomParam("periodStr") + "";
            Date period = DateUtils.parseDateTime(periodStr, "yyyy-MM");
            // 账簿类型
            FilterColumn bookTypeColumn = getFilterColumnCommon(commonFilterColumns, "eafc_book_type");
            bookTypeColumn.setDefaultValue(bookTypeId);
            // 核算组织
            FilterColumn orgColumn = getFilterColumnCommon(commonFilterColumns, "org");
            orgColumn.setDefaultValue(orgId);
            // 年月
            Date[] periodArr = EafcUtil.getStartAndEndDateByMonth(period);
            CommonDateFilterColumn dateColumn = (CommonDateFilterColumn)getFilterColumnCommon(commonFilterColumns, "eafc_period");
            dateColumn.setDefaultValues(Arrays.asList(DateUtils.formatDate(periodArr[0]), DateUtils.formatDate(periodArr[1])));
        }
        this.filterArcOrg(evt);
    }
    /**
     * Works like filterContainerInit in the list plugin. Filters whose field name contains "org"
     * default to arcOrgId, and their combo options are reduced to the ones numerically equal to
     * it.
     */
    public void filterArcOrg(FilterContainerInitEvent contInitEvent){
        Object selectdata = this.getView().getFormShowParameter().getCustomParam("selectdata");
        Object orgId = this.getView().getFormShowParameter().getCustomParam("arcOrgId");
        if(null != selectdata && null != orgId) {
            List<FilterColumn> commonFilterColumns = contInitEvent.getCommonFilterColumns();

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
    


    /**
     * These overrides only call the base class and add no behavior here.
     */
    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
        super.filterContainerSearchClick(args);
    }

    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
    }

    private FilterColumn getFilterColumnCommon(List<FilterColumn> columns, String fieldName){
        // Matches on the column key, not the field name. findFirst().get() throws when no column
        // has that key.
        return columns.stream().filter(item -> fieldName.equals(item.getKey())).findFirst().get();
    }

    @Override
    public void setSortAndFilter(List<SortAndFilterEvent> allColumns) {
        super.setSortAndFilter(allColumns);
        // Runs after the base class, so every column ends up sortable and filterable whatever the
        // base set.
        for (SortAndFilterEvent event : allColumns) {
            event.setFilter(true);
            event.setSort(true);
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
    }
}
