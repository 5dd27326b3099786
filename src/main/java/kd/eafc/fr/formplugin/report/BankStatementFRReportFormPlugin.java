/*
 * Bank statement report form that, when opened from the eafc_voucher_pilot_view page, hides its
 * filter panel and toolbar and presets the book type, org and period filters from the form's
 * custom parameters. With no parent view, or another parent, both steps leave the form unchanged.
 * The remaining overrides only delegate to the base class.
 */
package kd.eafc.fr.formplugin.report;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.report.ReportQueryParam;
import kd.bos.filter.CommonDateFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.FilterContainerInitEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.report.events.SortAndFilterEvent;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.eafc.common.util.DateUtils;

public class BankStatementFRReportFormPlugin extends AbstractReportFormPlugin {

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        IFormView parentView = getView().getParentView();
        // A form without a parent view keeps its filter panel, toolbar and default filters.
        if(parentView == null){
            return;
        }
        String entityId = parentView.getEntityId();
        // 从记账引导页面打开时，隐藏过滤面板
        if("eafc_voucher_pilot_view".equals(entityId)){
            getView().setVisible(false, new String[]{"filtercontainerap"});
            Map<String, Object> ctrl = new HashMap<String, Object>();
            // 隐藏工具栏
            ctrl.put("vi", "");
            getView().updateControlMetadata("toolbarap", ctrl);
        }
    }
    @Override
    protected void filterContainerInit(FilterContainerInitEvent evt, ReportQueryParam queryParam) {
        super.filterContainerInit(evt, queryParam);
        List<FilterColumn> commonFilterColumns = evt.getCommonFilterColumns();

        FormShowParameter   param = getView().getFormShowParameter();

        IFormView parentView = getView().getParentView();
        if(parentView == null){
            return;
        }
        String entityId = parentView.getEntityId();
        if("eafc_voucher_pilot_view".equals(entityId)){
            // Custom parameters become strings by concatenation, so an absent one becomes the text
            // null; periodStr must parse with the yyyy-MM pattern.
            String orgId = param.getCustomParam("orgId") +"";
            String bookTypeId = param.getCustomParam("bookTypeId") +"";
            String periodStr = param.getCustomParam("periodStr") +"";
            Date date = DateUtils.parseDateTime(periodStr, "yyyy-MM");
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(date);

            Calendar startCalendar = Calendar.getInstance();
            // The period starts on day 1 of the parsed month at 00:00:00.000.
            startCalendar.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), 1, 0, 0, 0);
            startCalendar.set(Calendar.MILLISECOND, 0);
            Calendar endCalendar = Calendar.getInstance();
            // The end is the month's last day at 23:59:59 via getActualMaximum, so a 30-day month
            // ends on day 30 and February of a non-leap year on day 28.
            endCalendar.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.getActualMaximum(Calendar.DAY_OF_MONTH), 23, 59, 59);
            String invoiceType = param.getCustomParam("invoiceType");

            // 账簿
            FilterColumn bookTypeColumn = getFilterColumnCommon(commonFilterColumns, "eafc_book_type");
            // Each lookup matches on the column key, and Optional.get throws
            // NoSuchElementException when the filter lacks eafc_book_type, eafc_org or
            // eafc_period.
            bookTypeColumn.setDefaultValue(bookTypeId);
            // 组织
            FilterColumn orgColumn = getFilterColumnCommon(commonFilterColumns, "eafc_org");
            orgColumn.setDefaultValue(orgId);
            // 期间
            CommonDateFilterColumn filterColumnPeriod = (CommonDateFilterColumn) getFilterColumnCommon(commonFilterColumns, "eafc_period");
            // The period filter receives a two-value range, start then end, each formatted by
            // DateUtils.formatDate.
            filterColumnPeriod.setDefaultValues(Arrays.<Object>asList(
                    DateUtils.formatDate(startCalendar.getTime()),
                    DateUtils.formatDate(endCalendar.getTime())
            ));
        }
    }

    /**
     * This override and those below it only call the base class.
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

    /**
     * Returns the first column whose key equals fieldName; the column must exist.
     */
    private FilterColumn getFilterColumnCommon(List<FilterColumn> columns, String fieldName){
        return columns.stream().filter(item -> {
            return fieldName.equals(item.getKey());
        }).findFirst().get();
    }
    @Override
    public void setSortAndFilter(List<SortAndFilterEvent> allColumns) {
        super.setSortAndFilter(allColumns);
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
