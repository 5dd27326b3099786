/*
 * Splits report columns into head and entry groups and gathers query fields for each group. Field
 * selection for each suffix is handed to the inherited getQueryList overload that takes one
 * suffix.
 */
package kd.eafc.fr.common;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.report.ReportColumn;
import kd.eafc.common.plugin.AbstractCommonReportListDataPlugin;
import kd.eafc.common.util.StringUtil;

/**
 * 档案报表取数插件基类：按主表（表头）列与分录（明细）列分别取查询字段。
 * 明细列的规则与 AbstractFrReportFormPlugin 相同：列标识以 _i 或 _k 结尾，且 dataIndex 在首字符之后带点（如 entry.amount）。
 */
public abstract class AbstractFrReportListDataPlugin extends AbstractCommonReportListDataPlugin {

    /**
     * 以任一后缀结尾的表头列的查询字段；distinct 为 true 时同一字段只取一次
     */
    protected List<String> getHeadQueryList(List<ReportColumn> columns, List<String> excludeFieldKeys, String[] suffixes, boolean distinct) {
        return getQueryList(columns, excludeFieldKeys, suffixes, distinct, false);
    }

    /**
     * 以任一后缀结尾的分录列的查询字段；distinct 为 true 时同一字段只取一次
     */
    protected List<String> getEntryQueryList(List<ReportColumn> columns, List<String> excludeFieldKeys, String[] suffixes, boolean distinct) {
        return getQueryList(columns, excludeFieldKeys, suffixes, distinct, true);
    }

    private List<String> getQueryList(List<ReportColumn> columns, List<String> excludeFieldKeys, String[] suffixes, boolean distinct, boolean entry) {
        List<String> queryList = new ArrayList<>();
        if (columns == null) {
            return queryList;
        }
        // Results follow the order of suffixes, so the first suffix's fields come first. With
        // distinct false, nothing is dropped at this level.
        for (String suffix : suffixes) {
            // The head/entry split does not depend on the suffix, so the same matched list is
            // rebuilt on each pass.
            List<ReportColumn> matched = new ArrayList<>();
            for (ReportColumn column : columns) {
                if (isEntryColumn(column) == entry) {
                    matched.add(column);
                }
            }
            for (String field : getQueryList(matched, excludeFieldKeys, suffix, distinct)) {
                // Duplicates are checked against a List, so the cost grows with the square of the
                // field count.
                if (!distinct || !queryList.contains(field)) {
                    queryList.add(field);
                }
            }
        }
        return queryList;
    }

    private static boolean isEntryColumn(ReportColumn column) {
        String fieldKey = column.getFieldKey();
        String dateIndex = column.getDateIndex();
        // Both conditions must hold. Key amount_i with index entry.amount is an entry column. Key
        // amount_i with index .amount or amount is a head column, because the dot must follow at
        // least one character.
        return fieldKey != null && (fieldKey.endsWith("_i") || fieldKey.endsWith("_k"))
                && StringUtil.isNotBlank(dateIndex) && dateIndex.indexOf(".") > 0;
    }
}
