/*
 * Base form plugin for financial reports that adds behaviour on top of the common report plugin.
 * filterContainerInit pre-fills filter columns from a serialized filter passed in the "filter"
 * custom parameter. Two toolbar items set or remove a detail flag in the page cache and refresh.
 * beforeQuery reads that flag, passes it to the query as EAFC_REPORT_SHOW_DETAIL and hides detail
 * columns unless it is set, while beforeBindData shows the toggle items only when detail columns
 * exist. showXbrlFileList opens a modal list of eafc_xbrlfile records.
 */
package kd.eafc.fr.common;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.entity.filter.ControlFilters;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.filter.FilterColumn;
import kd.bos.filter.FilterContainerFilterValues;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.FilterContainerInitEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportList;
import kd.eafc.common.plugin.AbstractCommonReportFormPlugin;
import kd.eafc.common.util.StringUtil;

import org.apache.commons.lang3.StringUtils;

public abstract class AbstractFrReportFormPlugin extends AbstractCommonReportFormPlugin {

    /**
     * Keys of the toolbar items that switch detail mode on and off; beforeBindData also uses them
     * as its visibility targets.
     */
    public static final String SHOW_DETAIL_KEY = "eafc_show_detail";
    public static final String HIDE_DETAIL_KEY = "eafc_hide_detail";
    private static final Log log = LogFactory.getLog(AbstractFrReportFormPlugin.class);

    @Override
    protected void filterContainerInit(FilterContainerInitEvent evt, ReportQueryParam param){
        super.filterContainerInit(evt, param);
        Object filter = this.getView().getFormShowParameter().getCustomParam("filter");
        if(filter!=null){
            FilterContainerFilterValues ffvOld = FilterContainerFilterValues.deSerialize(filter.toString());
            // Building ControlFilters needs both fast and other values; if either is missing, no
            // column receives defaults.
            if(ffvOld.getFastFilterValues()==null || ffvOld.getOtherFilterValues() == null){
                return;
            }
            ControlFilters controlFilters = new ControlFilters(ffvOld.getFastFilterValues(),ffvOld.getOtherFilterValues());
            List<FilterColumn> fiList = evt.getCommonFilterColumns();
            for (int i=0 ; i<fiList.size(); i++){
                FilterColumn com = fiList.get(i);
                String name = com.getFieldName();
                // Lookup order for each column is its own name, then its org counterpart, then
                // name plus ".id". For "eafc_org" the counterpart is "org", and for "useorg" it is
                // "eafc_useorg". A name that contains eafc_org without the eafc_ prefix looks
                // itself up again.
                List<Object> list = controlFilters.getFilter(name);
                // 如果找不到，根据约定的命名规则判断是否找 eafc_org 或 org
                if (list == null || list.isEmpty()) {
                    if (StringUtils.contains(name,"eafc_org")) {// 如果本身是 eafc_org，尝试找 org
                        list = controlFilters.getFilter(name.replaceAll("^eafc_", ""));
                    } else if (!StringUtils.contains(name,"eafc_org") && StringUtils.contains(name,"org")) { // 如果本身是 org，尝试找 eafc_org
                        list = controlFilters.getFilter("eafc_" + name);
                    }
                }
                // 尝试找"$key.id"
                if (list == null || list.isEmpty()) {
                    list = controlFilters.getFilter(name + ".id");
                }
                // A found list is applied even if empty, while a column with no match under any
                // name keeps its existing defaults.
                if (list != null) {
                    com.setDefaultValues(list);
                }
            }
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        if(SHOW_DETAIL_KEY.equals(itemKey)){
            // The flag is kept in the page cache so it survives the refresh triggered next, where
            // beforeQuery reads it.
            this.getView().getPageCache().put("EAFC_SHOW_DETAIL_CACHE_KEY", "1");
            this.getView().invokeOperation("refresh");
        }else if(HIDE_DETAIL_KEY.equals(itemKey)){
            this.getView().getPageCache().remove("EAFC_SHOW_DETAIL_CACHE_KEY");
            this.getView().invokeOperation("refresh");
        }
    }



    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        ReportList reportList = this.getView().getControl("reportlistap");
        List<AbstractReportColumn> columns = reportList.getColumns();
        boolean isHasEntry = false;
        for (AbstractReportColumn column:columns) {
            if(column instanceof ReportColumn){
                ReportColumn reportColumn = (ReportColumn)column;
                // 取子的字段，主没有
                String dateIndex = reportColumn.getDateIndex();
                // 获取独立过的字段名
                String fieldKey = reportColumn.getFieldKey();
                // A detail column is a ReportColumn whose field key ends in _i or _k and whose
                // index contains a dot after its first character; beforeQuery uses the same test.
                if((fieldKey.endsWith("_i") || fieldKey.endsWith("_k")) &&  StringUtil.isNotBlank(dateIndex) && dateIndex.indexOf(".")>0){
                    isHasEntry = true;
                }
            }
        }
        // 存在明细，则显示按钮
        if(isHasEntry){
            this.getView().setVisible(true,new String[]{SHOW_DETAIL_KEY,HIDE_DETAIL_KEY});
        }else{
            this.getView().setVisible(false,new String[]{SHOW_DETAIL_KEY,HIDE_DETAIL_KEY});
        }
    }


    @Override
    public void beforeQuery(ReportQueryParam queryParam) {
        super.beforeQuery(queryParam);
        // 从cache中获取当前是否是明细模式
        String showDetail = this.getView().getPageCache().get("EAFC_SHOW_DETAIL_CACHE_KEY");
        // 取数插件按 EAFC_REPORT_SHOW_DETAIL 决定是否查询明细
        queryParam.getCustomParam().put("EAFC_REPORT_SHOW_DETAIL", "1".equals(showDetail) ? "1" : "0");
        ReportList reportList = this.getView().getControl("reportlistap");
        List<AbstractReportColumn> columns = reportList.getColumns();
        List<String> entryList = new ArrayList<>();
        for (AbstractReportColumn column:columns) {
            if(column instanceof ReportColumn){
                ReportColumn reportColumn = (ReportColumn)column;
                String dateIndex = reportColumn.getDateIndex();
                // 获取独立过的字段名
                String fieldKey = reportColumn.getFieldKey();
                // Must match the test in beforeBindData, so the columns hidden here are the same
                // ones that made the toggle buttons visible.
                if((fieldKey.endsWith("_i") || fieldKey.endsWith("_k")) && StringUtil.isNotBlank(dateIndex) && dateIndex.indexOf(".")>0){
                    entryList.add(fieldKey);
                }
            }
        }
        // Detail columns are shown only when the cached flag is exactly "1". A missing flag, such
        // as after HIDE_DETAIL_KEY removes it, hides them, and a report without detail columns
        // changes nothing.
        if(!entryList.isEmpty()){
            if(StringUtils.isNotEmpty(showDetail) && "1".equals(showDetail)){
                hideColumns(entryList, false);
            }else{
                hideColumns(entryList, true);
            }
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        Toolbar toolbar = this.getControl("toolbarap");
        // itemClick only receives toolbar clicks once this plugin is registered as the toolbar's
        // listener.
        toolbar.addItemClickListener(this);
    }


    /**
     * 打开xbrlfile列表信息
     */
    public void showXbrlFileList(Long fileId){
        // Opens the generic bos_list form over eafc_xbrlfile as a modal window of 1200 by 800 with
        // its title shown.
        ListShowParameter lsp = new ListShowParameter();
        StyleCss styleCss = new StyleCss();
        styleCss.setHeight("800");
        styleCss.setWidth("1200");
        lsp.getOpenStyle().setInlineStyleCss(styleCss);
        lsp.setFormId("bos_list");
        lsp.setBillFormId("eafc_xbrlfile");
        lsp.getOpenStyle().setShowType(ShowType.Modal);
        // The close callback returns to this plugin with a null action id.
        lsp.setCloseCallBack(new CloseCallBack(this, null));
        lsp.setShowTitle(true);
        lsp.setHasRight(true);
        // Restricts the list to records whose fileid equals the given fileId.
        QFilter filter = new QFilter("fileid", "=",fileId );
        ListFilterParameter listFilterParameter = new ListFilterParameter();
        listFilterParameter.setFilter(filter);
        lsp.setListFilterParameter(listFilterParameter);
        this.getView().showForm(lsp);
    }
}
