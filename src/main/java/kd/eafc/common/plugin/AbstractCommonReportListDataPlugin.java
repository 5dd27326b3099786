/*
 * Shared base for report data plugins. Subclasses recover the report columns passed by the form
 * plugin, turn column keys into query fields, and rewrite filters from column keys to entity
 * fields. They also apply panel, quick-search and header filters, plus sorting, to an in-memory
 * DataSet. Columns are resolved to fields the same way throughout: the column's dataIndex first,
 * otherwise the key with its role suffix removed, with the display property appended for basedata
 * columns. getDataFilter, getFilter and clearExtFilterKey change the QFilter objects they are
 * given, while getOtherQfs filters on copies.
 */
package kd.eafc.common.plugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FastFilter;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;
import kd.eafc.common.util.DateUtils;
import kd.eafc.common.util.StringUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * 报表取数插件基类：报表列、查询字段、条件与排序的公共处理。
 * 列标识带角色后缀（_c 主表、_i 分录、_b 单据、_v 凭证、_k 扩展、_m 管理状态），
 * 列的 dataIndex 即查询字段；没有 dataIndex 时取去掉后缀的列标识。
 */
public abstract class AbstractCommonReportListDataPlugin extends AbstractReportListDataPlugin {

    /**
     * 内置列：基类不带数据，返回空数据集
     */
    @Override
    public DataSet query(ReportQueryParam queryParam, Object selectedObj) throws Throwable {
        // Builds a DataSet with no fields and no rows, using the class name as the algo key.
        return Algo.create(this.getClass().getName()).createDataSetBuilder(new RowMeta(new Field[0])).build();
    }

    /**
     * 报表列，由表单插件在查询前放入查询参数
     */
    @SuppressWarnings("unchecked")
    protected List<ReportColumn> getReportColumns(ReportQueryParam queryParam) {
        List<ReportColumn> columns = new ArrayList<>();
        Map<String, Object> customParam = queryParam.getCustomParam();
        // A missing custom map or key gives an empty column list. Values must be lists of string
        // maps, as written by the form plugin's getColumnDefs.
        Object defs = customParam == null ? null : customParam.get(AbstractCommonReportFormPlugin.REPORT_COLUMNS);
        if (defs instanceof List) {
            for (Object o : (List<Object>) defs) {
                Map<String, String> def = (Map<String, String>) o;
                ReportColumn column = new ReportColumn();
                column.setFieldKey(def.get("fieldKey"));
                column.setDateIndex(def.get("dataIndex"));
                column.setFieldType(def.get("fieldType"));
                column.setDisplayProp(def.get("displayProp"));
                columns.add(column);
            }
        }
        return columns;
    }

    protected List<String> getQueryList(List<ReportColumn> columns, String suffix) {
        // Shorthand with no exclusions and with duplicate fields kept.
        return getQueryList(columns, null, suffix, false);
    }

    /**
     * 以 suffix 结尾、不在排除列表中的列对应的查询字段；distinct 为 true 时同一字段只取一次
     */
    protected List<String> getQueryList(List<ReportColumn> columns, List<String> excludeFieldKeys, String suffix, boolean distinct) {
        List<String> queryList = new ArrayList<>();
        if (columns == null) {
            return queryList;
        }
        for (ReportColumn column : columns) {
            String key = column.getFieldKey();
            // suffix must not be null, because endsWith is called on it. With suffix "_c", columns
            // "org_c" and "amount_i" keep only "org_c".
            if (key == null || !key.endsWith(suffix) || (excludeFieldKeys != null && excludeFieldKeys.contains(key))) {
                continue;
            }
            String field = getColumnField(column, suffix);
            // With distinct, two columns resolving to the same field contribute it once, in
            // first-seen order.
            if (distinct && queryList.contains(field)) {
                continue;
            }
            queryList.add(field);
        }
        return queryList;
    }

    /**
     * 列的查询字段：dataIndex，没有时为去掉后缀的列标识；基础资料列再取其显示属性，如 eafc_org.name
     */
    protected String getColumnField(ReportColumn column, String suffix) {
        // Example: key "eafc_org_c", no dataIndex, suffix "_c", type basedata, display property
        // "name". The suffix is stripped to "eafc_org", and the result is "eafc_org.name".
        String field = StringUtil.isNotBlank(column.getDateIndex()) ? column.getDateIndex() : stripSuffix(column.getFieldKey(), suffix);
        return withDisplayProp(column, field);
    }

    private static String withDisplayProp(ReportColumn column, String field) {
        // The display property is appended only for basedata columns that have a non-blank one.
        // All other types return the field unchanged.
        if ("basedata".equals(column.getFieldType()) && StringUtil.isNotBlank(column.getDisplayProp())) {
            return field + "." + column.getDisplayProp();
        }
        return field;
    }

    /**
     * 表头过滤改为实体字段过滤（原条件及其嵌套条件就地修改后返回）：
     * 基础资料列按显示属性过滤，日期列的文本值按 yyyy-MM-dd 转为日期，其他列优先取 dataIndex
     */
    protected QFilter getDataFilter(List<ReportColumn> columns, QFilter qf, String suffix, boolean isFilterDate) {
        return toEntityFilter(columns, qf, suffix, isFilterDate, true);
    }

    /**
     * 同 getDataFilter，但非基础资料、非日期列只去掉后缀，不取 dataIndex
     */
    protected QFilter getFilter(List<ReportColumn> columns, QFilter qf, String suffix, boolean isFilterDate) {
        return toEntityFilter(columns, qf, suffix, isFilterDate, false);
    }

    private QFilter toEntityFilter(List<ReportColumn> columns, QFilter qf, String suffix, boolean isFilterDate, boolean preferDataIndex) {
        String key = qf.getProperty();
        ReportColumn column = null;
        // If several columns share the key, the last one wins. If none match, qf is returned
        // unchanged.
        for (ReportColumn c : columns) {
            if (key.equals(c.getFieldKey())) {
                column = c;
            }
        }
        if (column == null) {
            return qf;
        }
        String base = StringUtil.isNotBlank(column.getDateIndex()) ? column.getDateIndex() : stripSuffix(key, suffix);
        boolean isDate = isFilterDate && "date".equals(column.getFieldType());
        String field;
        // For getFilter, a text column "billno_b" with dataIndex "bill.billno" becomes "billno".
        // getDataFilter would give "bill.billno". Basedata and date columns always use the
        // dataIndex-based field.
        if ("basedata".equals(column.getFieldType()) || isDate || preferDataIndex) {
            field = withDisplayProp(column, base);
        } else {
            field = stripSuffix(key, suffix);
        }
        List<QFilter> all = new ArrayList<>();
        all.add(qf);
        // The filters returned by getNests(false) are given the same field and date conversion as
        // qf itself.
        for (QFilter.QFilterNest nest : qf.getNests(false)) {
            all.add(nest.getFilter());
        }
        for (QFilter f : all) {
            f.__setProperty(field);
            // Only String values are parsed, using "yyyy-MM-dd". Values that are already dates or
            // other types are left as they are.
            if (isDate && f.getValue() instanceof String) {
                f.__setValue(DateUtils.parseDateTime((String) f.getValue(), "yyyy-MM-dd"));
            }
        }
        return qf;
    }

    /**
     * Removes the given suffix if the key ends with it. Otherwise it removes any trailing
     * underscore plus one lowercase letter. With a null suffix, "amount_i" becomes "amount", and
     * "name" stays "name".
     */
    private static String stripSuffix(String key, String suffix) {
        if (suffix != null && key.endsWith(suffix)) {
            return key.substring(0, key.length() - suffix.length());
        }
        if (key.matches(".*_[a-z]$")) {
            return key.substring(0, key.length() - 2);
        }
        return key;
    }

    /**
     * 数据集上的字段：同名字段优先，其次列的 dataIndex，再次去掉后缀的列标识，最后试基础资料的 .id；找不到为 null
     */
    private String getDataSetField(List<ReportColumn> columns, Set<String> fields, String key) {
        if (fields.contains(key)) {
            return key;
        }
        for (ReportColumn column : columns) {
            if (key.equals(column.getFieldKey())) {
                // A null suffix makes stripSuffix use its one-letter rule. A basedata column may
                // resolve to something like "org.name".
                String field = getColumnField(column, null);
                if (fields.contains(field)) {
                    return field;
                }
                // Used when the display-property form is not on the DataSet but the bare dataIndex
                // is.
                if (StringUtil.isNotBlank(column.getDateIndex()) && fields.contains(column.getDateIndex())) {
                    return column.getDateIndex();
                }
            }
        }
        String stripped = stripSuffix(key, null);
        if (fields.contains(stripped)) {
            return stripped;
        }
        // Covers basedata fields that the DataSet holds by id. Key "org" with field "org.id"
        // resolves to "org.id", and key "org.id" with field "org" resolves to "org".
        if (fields.contains(key + ".id")) {
            return key + ".id";
        }
        if (key.endsWith(".id") && fields.contains(key.substring(0, key.length() - 3))) {
            return key.substring(0, key.length() - 3);
        }
        return null;
    }

    /**
     * 其他查询条件：过滤面板、快速搜索、表头过滤，全部在内存数据集上执行
     */
    protected DataSet getOtherQfs(ReportQueryParam queryParam, DataSet dataSet) {
        // Columns come from the query parameters, so the form plugin's beforeQuery must already
        // have stored them.
        List<ReportColumn> columns = getReportColumns(queryParam);
        Set<String> fields = new HashSet<>(Arrays.asList(dataSet.getRowMeta().getFieldNames()));
        FilterInfo filter = queryParam.getFilter();
        List<String> conditions = new ArrayList<>();
        // 过滤面板
        for (QFilter qf : filter.getQFilters()) {
            QFilter mapped = mapFilter(columns, fields, qf);
            if (mapped != null) {
                conditions.add(getExpFilter(mapped));
            }
        }
        // 快速搜索：每组内字段与值两两 like，用 OR 连接
        FastFilter fast = filter.getFastFilter();
        if (fast != null) {
            // Each search group becomes one OR condition. For names [billno, name] and value abc,
            // this gives billno like '%abc%' OR name like '%abc%'. Separate groups are joined with
            // AND below.
            for (Map<String, List<Object>> nameValues : fast.getFastFilter()) {
                QFilter group = null;
                // Each group map is read through the keys "FieldName" and "Value".
                for (Object name : nameValues.get("FieldName")) {
                    String field = getDataSetField(columns, fields, name.toString());
                    if (field == null) {
                        continue;
                    }
                    for (Object value : nameValues.get("Value")) {
                        QFilter like = new QFilter(field, "like", "%" + value + "%");
                        group = group == null ? like : group.or(like);
                    }
                }
                if (group != null) {
                    conditions.add(getExpFilter(group));
                }
            }
        }
        // 表头过滤
        for (QFilter qf : filter.getHeadFilters()) {
            QFilter mapped = mapFilter(columns, fields, qf);
            if (mapped != null) {
                conditions.add(getExpFilter(mapped));
            }
        }
        // With no conditions, the original DataSet is returned untouched.
        if (conditions.isEmpty()) {
            return dataSet;
        }
        // Every condition is joined with AND into one expression string. Each piece comes from
        // getExpFilter, which subclasses may override.
        return dataSet.filter(StringUtils.join(conditions, " AND "));
    }

    /**
     * 条件改指数据集字段后的副本（含嵌套条件）；字段不在数据集上时为 null
     */
    private QFilter mapFilter(List<ReportColumn> columns, Set<String> fields, QFilter qf) {
        String field = getDataSetField(columns, fields, qf.getProperty());
        if (field == null) {
            // An unmappable top-level filter is dropped together with all of its nested filters.
            return null;
        }
        // Works on a copy, so the filters held by the query parameters keep their original fields.
        QFilter copy = new QFilter(field, qf.getCP(), qf.getValue());
        for (QFilter.QFilterNest nest : qf.getNests(false)) {
            QFilter nested = mapFilter(columns, fields, nest.getFilter());
            // An unmappable nested filter is skipped, while its siblings are kept.
            if (nested == null) {
                continue;
            }
            // Any nest operator other than OR, including null, is joined with AND.
            if ("OR".equalsIgnoreCase(nest.getOp())) {
                copy.or(nested);
            } else {
                copy.and(nested);
            }
        }
        return copy;
    }

    /**
     * 按点击列排序（"列标识 方向"），排序列不在数据集上时保持原顺序
     */
    protected DataSet sortDataSet(ReportQueryParam queryParam, DataSet dataSet) {
        // The expected format is "key direction". For example, "amount_i desc" becomes an order by
        // "amount desc" when the DataSet holds "amount".
        String sortInfo = queryParam.getSortInfo();
        if (StringUtil.isBlank(sortInfo)) {
            return dataSet;
        }
        String[] split = StringUtils.split(sortInfo, " ");
        Set<String> fields = new HashSet<>(Arrays.asList(dataSet.getRowMeta().getFieldNames()));
        String field = getDataSetField(getReportColumns(queryParam), fields, split[0]);
        if (field == null) {
            return dataSet;
        }
        // The direction token is passed through unchanged. A key with no direction uses the
        // default order.
        return dataSet.orderBy(new String[]{field + (split.length > 1 ? " " + split[1] : "")});
    }

    /**
     * 去掉过滤字段的扩展修饰，得到实体字段：过滤面板字段的 com_ 前缀，报表列的角色后缀（_c、_i、_b、_v；管理状态 _m 保留）
     */
    protected String clearExtFilterKey(String key) {
        // "com_eafc_org_c" becomes "eafc_org_c" and then "eafc_org". "status_m" stays unchanged
        // because m is not in the stripped set.
        String field = key.startsWith("com_") ? key.substring(4) : key;
        return field.matches(".+_[cibv]") ? field.substring(0, field.length() - 2) : field;
    }

    /**
     * 条件（含嵌套条件）的字段就地改为实体字段，见 clearExtFilterKey(String)
     */
    protected void clearExtFilterKey(List<QFilter> qfs) {
        // Rewrites each filter and the nests from getNests(false) in place. The caller's list
        // keeps the same objects.
        for (QFilter qf : qfs) {
            qf.__setProperty(clearExtFilterKey(qf.getProperty()));
            for (QFilter.QFilterNest nest : qf.getNests(false)) {
                nest.getFilter().__setProperty(clearExtFilterKey(nest.getFilter().getProperty()));
            }
        }
    }

    /**
     * 数据集过滤表达式
     */
    protected String getExpFilter(QFilter qf) {
        // The filter's text form is used directly as the DataSet filter expression.
        return qf.toString();
    }
}
