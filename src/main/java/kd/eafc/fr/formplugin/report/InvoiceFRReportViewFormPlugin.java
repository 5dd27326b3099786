/*
 * Adapts a report view when it is opened from a parent view and prefills its filters from custom
 * parameters on the show parameter. When the parent's entity id is "eafc_voucher_pilot_view",
 * beforeBindData hides the filter container and updates toolbar metadata. For the same parent,
 * filterContainerInit sets defaults for the book type, organization, invoice date and invoice type
 * filters. filterArcOrg then pins organization filters to arcOrgId. The remaining event overrides
 * only delegate to the superclass.
 */
package kd.eafc.fr.formplugin.report;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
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
import kd.bos.orm.query.QFilter;
import kd.bos.report.events.SortAndFilterEvent;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.eafc.common.plugin.AbstractCommonReportFormPlugin;
import kd.eafc.common.util.DateUtils;

public class InvoiceFRReportViewFormPlugin extends AbstractCommonReportFormPlugin {
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        IFormView parentView = this.getView().getParentView();
        // Without a parent view, nothing on the page is changed.
        if (parentView == null) return;
        String parentEntityId = parentView.getEntityId();
        if ("eafc_voucher_pilot_view".equals(parentEntityId)){
            this.getView().setVisible(false, "filtercontainerap");
            Map<String,Object> ctrl = new HashMap<>();
            ctrl.put("vi","");
            this.getView().updateControlMetadata("toolbarap",ctrl);
        }
    }

    @Override
    protected void filterContainerInit(FilterContainerInitEvent evt, ReportQueryParam queryParam) {
        super.filterContainerInit(evt,queryParam);
        List<FilterColumn> commonFilterColumns = evt.getCommonFilterColumns();
        List<FilterColumn> schemeFilterColumns = evt.getSchemeFilterColumns();
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        IFormView parentView = this.getView().getParentView();
        // Returning here also skips filterArcOrg at the end, so a view with no parent never has
        // its organization filters pinned.
        if (parentView == null) return;
        String parentEntityId = parentView.getEntityId();
        if ("eafc_voucher_pilot_view".equals(parentEntityId)){
            String orgId = formShowParameter.getCustomParam("orgId")+"";
            String bookTypeId = formShowParameter.getCustomParam("bookTypeId")+"";
            String periodStr = formShowParameter.getCustomParam("periodStr")+"";
            // periodStr must be in yyyy-MM form; only the year and month of the parsed value are
            // used below.
            Date period = DateUtils.parseDateTime(periodStr, "yyyy-MM");
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(period);
            Calendar startCal = Calendar.getInstance();
            // Calendar.MONTH is zero-based and is passed straight back to set, so the start stays
            // in the same month: day 1 at 00:00:00, with milliseconds cleared on the next line.
            startCal.set(calendar.get(Calendar.YEAR),calendar.get(Calendar.MONTH),1, 0, 0, 0);
            startCal.set(Calendar.MILLISECOND, 0);
            Calendar endCal = Calendar.getInstance();
            // getActualMaximum reads the real length of the parsed month (28 to 31, leap years
            // included), so the end is the last day of that month at 23:59:59.
            endCal.set(calendar.get(Calendar.YEAR),calendar.get(Calendar.MONTH),calendar.getActualMaximum(Calendar.DAY_OF_MONTH), 23, 59, 59);
            String invoiceType = formShowParameter.getCustomParam("invoiceType");
            // These lookups go through getFilterColumnCommon, which fails if the filter scheme has
            // no column with the given key.
            FilterColumn bookTypeColumn = this.getFilterColumnCommon(commonFilterColumns,"com_eafc_book_type");
            bookTypeColumn.setDefaultValue(bookTypeId);

            FilterColumn orgColumn = this.getFilterColumnCommon(commonFilterColumns,"com_eafc_org");
            orgColumn.setDefaultValue(orgId);
            CommonDateFilterColumn dateColumn = (CommonDateFilterColumn) this.getFilterColumnCommon(commonFilterColumns,"com_invoice_date");
            dateColumn.setDefaultValues(Arrays.asList(DateUtils.formatDate(startCal.getTime()),DateUtils.formatDate(endCal.getTime())));
            FilterColumn invoiceTypeColumn = this.getFilterColumnCommon(commonFilterColumns, "com_invoice_type");
            // The invoice type is passed by its number and looked up in bd_invoicetype; the first
            // match's primary key becomes the default. If nothing matches, the column keeps its
            // configured default.
            QFilter qFilter = new QFilter("number", "=", invoiceType);
            DynamicObject[] invoicetypes = BusinessDataServiceHelper.load("bd_invoicetype", "", new QFilter[]{qFilter});
            if (invoicetypes.length > 0){
                invoiceTypeColumn.setDefaultValue(invoicetypes[0].getPkValue()+"");
            }
        }

        filterArcOrg(evt);
    }

    /**
     * Acts only when both selectdata and arcOrgId custom parameters are present; otherwise the
     * filters are left untouched.
     */
    public void filterArcOrg(FilterContainerInitEvent contInitEvent) {
        Object selectdata=this.getView().getFormShowParameter().getCustomParam("selectdata");
        Object orgId=this.getView().getFormShowParameter().getCustomParam("arcOrgId");
        if(null!=selectdata && null!=orgId){
            List<FilterColumn> commonFilterColumns = contInitEvent.getCommonFilterColumns();
            for(FilterColumn cFilterColumn:commonFilterColumns){
                // The match is a substring test on the field name, so every common filter whose
                // field name contains "org" gets the same default.
                if(cFilterColumn.getFieldName().contains("org")){
                    cFilterColumn.setDefaultValue(String.valueOf(orgId));
                    //控制初始化页面只有档案组织
                    if(cFilterColumn instanceof CommonFilterColumn){
                        CommonFilterColumn common=(CommonFilterColumn) cFilterColumn;
                        List<ComboItem> comboItemList = common.getComboItems();
                        // The default value is already set by this point; only the narrowing of
                        // the combo list is skipped for an empty list.
                        if(comboItemList.isEmpty()){
                            continue;
                        }
                        // Item values and orgId are compared as longs, so non-numeric text throws
                        // NumberFormatException. For example, items 100 and 200 with orgId 200
                        // leave only item 200.
                        List<ComboItem> filterItems = comboItemList.stream().filter(item -> Long.parseLong(item.getValue()) == Long.parseLong(orgId + "")).collect(Collectors.toList());
                        common.setComboItems(filterItems);
                    }
                }
            }
        }
    }

    /**
     * This override and the later event overrides, apart from getFilterColumnCommon, only call the
     * superclass.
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
     * Returns the first column whose key equals fieldName; Optional.get throws
     * NoSuchElementException when no column matches.
     */
    private FilterColumn getFilterColumnCommon(List<FilterColumn> columns,String fieldName){
        return columns.stream().filter(item -> fieldName.equals(item.getKey())).findFirst().get();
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
