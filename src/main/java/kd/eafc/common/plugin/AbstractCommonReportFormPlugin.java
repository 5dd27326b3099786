/*
 * Before each report query, reads the ReportColumn entries from the report list control and stores
 * them as plain string maps in the query's custom parameters under REPORT_COLUMNS. The data
 * plugin's getReportColumns rebuilds them from there, so this plugin must be attached to the
 * report form for the data plugin to see any columns. hideColumns shows or hides columns by key.
 */
package kd.eafc.common.plugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.report.ReportList;
import kd.bos.report.plugin.AbstractReportFormPlugin;

/**
 * 报表表单插件基类：查询前把报表列交给取数插件，并提供列的显示/隐藏。
 * 表单插件直接继承平台报表基类的报表，在布局中另挂本插件，报表列同样交给取数插件
 */
public class AbstractCommonReportFormPlugin extends AbstractReportFormPlugin implements ItemClickListener {

    /**
     * 查询参数中存放报表列的键，取数插件的 getReportColumns 从这里读取
     */
    public static final String REPORT_COLUMNS = "EAFC_REPORT_COLUMNS";

    @Override
    public void beforeQuery(ReportQueryParam queryParam) {
        super.beforeQuery(queryParam);
        Map<String, Object> customParam = queryParam.getCustomParam();
        // Creates and attaches a parameter map when the query has none, so that the put below has
        // somewhere to go.
        if (customParam == null) {
            customParam = new HashMap<>();
            queryParam.setCustomParam(customParam);
        }
        // Replaces the column list stored by any earlier query with the current one.
        customParam.put(REPORT_COLUMNS, getColumnDefs());
    }

    /**
     * 报表列表的叶子列：字段标识、取数字段、字段类型、显示属性
     */
    private List<Map<String, String>> getColumnDefs() {
        List<Map<String, String>> defs = new ArrayList<>();
        // The list control is looked up by the key "reportlistap". If it is not there, an empty
        // list is stored and the data plugin sees no columns.
        ReportList reportList = this.getView().getControl("reportlistap");
        if (reportList == null) {
            return defs;
        }
        for (AbstractReportColumn column : reportList.getColumns()) {
            // Only direct entries of getColumns that are ReportColumn are kept. Other column
            // types, and anything nested inside them, are skipped.
            if (column instanceof ReportColumn) {
                ReportColumn reportColumn = (ReportColumn) column;
                // These four keys must match the ones read back in
                // AbstractCommonReportListDataPlugin.getReportColumns.
                Map<String, String> def = new LinkedHashMap<>();
                def.put("fieldKey", reportColumn.getFieldKey());
                def.put("dataIndex", reportColumn.getDateIndex());
                def.put("fieldType", reportColumn.getFieldType());
                def.put("displayProp", reportColumn.getDisplayProp());
                defs.add(def);
            }
        }
        return defs;
    }

    /**
     * 隐藏（hide 为 true）或显示报表列
     */
    protected void hideColumns(List<String> fieldKeys, boolean hide) {
        // setVisible takes a visibility flag, so hide is inverted. hide=true passes false.
        this.getView().setVisible(!hide, fieldKeys.toArray(new String[0]));
    }
}
