// Stand-in for the host platform (kd.bos): an open report form: its filter panel, the query through its data plugin, the grid.
package kd.bos.mvc.report;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import host.Layout;
import host.Store;
import host.Values;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FastFilter;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.filter.CommonBaseDataFilterColumn;
import kd.bos.filter.CommonDateFilterColumn;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.filter.FilterContainerFilterValues;
import kd.bos.filter.SchemeFilterColumn;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.FilterContainerInitEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportList;
import kd.bos.report.events.SortAndFilterEvent;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.user.UserConfigServiceHelper;

public class ReportView extends FormView {
    private static final String GRID = "reportlistap";
    private final ReportQueryParam queryParam = new ReportQueryParam();
    private final List<FilterColumn> filterColumns = new ArrayList<>();
    private final List<FilterColumn> schemeFilterColumns = new ArrayList<>();
    private JSONObject lastQuery = new JSONObject();

    public ReportView(FormShowParameter parameter, JSONObject layout, IFormView parent) {
        super(parameter, layout, parent);
        ReportList grid = getControl(GRID);
        if (grid != null) {
            for (Object o : Layout.array(layout, "columns")) {
                JSONObject c = (JSONObject) o;
                ReportColumn column = new ReportColumn();
                column.setFieldKey(c.getString("key"));
                column.setDateIndex(c.getString("dataIndex"));
                column.setFieldType(c.getString("type"));
                column.setDisplayProp(c.getString("displayProp"));
                column.setCaption(new LocaleString(c.getString("caption")));
                grid.getColumns().add(column);
                if (c.getBooleanValue("hidden")) {
                    visible.put(column.getFieldKey(), false);
                }
            }
        }
        filterColumns.addAll(filterColumns(layout));
        for (Object o : Layout.array(layout, "filters")) {
            JSONObject f = (JSONObject) o;
            if (f.getBooleanValue("scheme")) {
                SchemeFilterColumn scheme = new SchemeFilterColumn();
                scheme.setKey(f.getString("key"));
                scheme.setFieldName(f.getString("fieldName"));
                scheme.setComboItems(comboItems(f));
                schemeFilterColumns.add(scheme);
            }
        }
    }

    /** The filter panel fields of a layout ("filters"). */
    public static List<FilterColumn> filterColumns(JSONObject layout) {
        List<FilterColumn> columns = new ArrayList<>();
        for (Object o : Layout.array(layout, "filters")) {
            JSONObject f = (JSONObject) o;
            String type = f.getString("type");
            CommonFilterColumn column = "basedata".equals(type) ? new CommonBaseDataFilterColumn()
                    : "date".equals(type) ? new CommonDateFilterColumn() : new CommonFilterColumn();
            column.setKey(f.getString("key") == null ? f.getString("fieldName") : f.getString("key"));
            column.setFieldName(f.getString("fieldName"));
            column.setCaption(new LocaleString(f.getString("caption")));
            column.setComboItems(comboItems(f));
            columns.add(column);
        }
        return columns;
    }

    /** Combo items of a filter field: listed in the layout, or the records of the entity named by "itemsFrom". */
    private static List<ComboItem> comboItems(JSONObject f) {
        List<ComboItem> items = new ArrayList<>();
        for (Object o : Layout.array(f, "items")) {
            JSONObject item = (JSONObject) o;
            items.add(new ComboItem(new LocaleString(item.getString("name")), item.getString("value")));
        }
        if (f.containsKey("itemsFrom")) {
            for (DynamicObject r : Store.get().rows(f.getString("itemsFrom"))) {
                items.add(new ComboItem(new LocaleString(r.getString("name")), r.getString("id")));
            }
        }
        return items;
    }

    public ReportQueryParam getQueryParam() {
        return queryParam;
    }

    @Override
    public boolean open() {
        if (!super.open()) {
            return false;
        }
        FilterContainerInitEvent evt = new FilterContainerInitEvent(this, filterColumns, schemeFilterColumns);
        for (AbstractFormPlugin p : plugins) {
            if (p instanceof AbstractReportFormPlugin) {
                AbstractReportFormPlugin.fireFilterContainerInit((AbstractReportFormPlugin) p, evt, queryParam);
            }
        }
        List<SortAndFilterEvent> events = new ArrayList<>();
        ReportList grid = getControl(GRID);
        if (grid != null) {
            for (AbstractReportColumn c : grid.getColumns()) {
                events.add(new SortAndFilterEvent(((ReportColumn) c).getFieldKey()));
            }
        }
        for (AbstractFormPlugin p : plugins) {
            if (p instanceof AbstractReportFormPlugin) {
                ((AbstractReportFormPlugin) p).setSortAndFilter(events);
            }
        }
        return true;
    }

    @Override
    public void refresh() {
        query(lastQuery);
    }

    /**
     * Runs a query as the filter panel would: "filter" {fieldName: value | [values] | {"from","to"}} over the panel's
     * defaults, "head" [{field, op, value, "or" [{op, value}]}], "fast" [{fields, values}], "sort" "key asc|desc".
     */
    public void query(JSONObject spec) {
        lastQuery = spec == null ? new JSONObject() : spec;
        FilterInfo filter = new FilterInfo();
        Map<String, Object> values = new LinkedHashMap<>();
        for (FilterColumn c : filterColumns) {
            List<Object> defaults = c.getDefaultValues();
            if (c instanceof CommonDateFilterColumn && defaults != null && defaults.size() == 2) {
                JSONObject range = new JSONObject();
                range.put("from", defaults.get(0));
                range.put("to", defaults.get(1));
                values.put(c.getFieldName(), range);
            } else if (defaults != null && !defaults.isEmpty()) {
                values.put(c.getFieldName(), defaults.size() == 1 ? defaults.get(0) : defaults);
            }
        }
        JSONObject given = lastQuery.getJSONObject("filter");
        if (given != null) {
            values.putAll(given);
        }
        // the filter panel keeps the values it searched with in the page cache
        Map<String, List<Object>> panel = new LinkedHashMap<>();
        values.forEach((k, v) -> panel.put(k, v instanceof List ? new ArrayList<>((List<?>) v) : new ArrayList<>(Arrays.asList(v))));
        pageCache.put("filtercontainerap_cachedFilterValues", new FilterContainerFilterValues(new LinkedHashMap<>(), panel).serialize());
        for (Map.Entry<String, Object> e : values.entrySet()) {
            addCondition(filter, e.getKey(), e.getValue());
        }
        for (Object o : Layout.array(lastQuery, "head")) {
            JSONObject h = (JSONObject) o;
            QFilter q = new QFilter(h.getString("field"), h.getString("op"), value(h.get("value")));
            for (Object alt : Layout.array(h, "or")) {
                q.or(new QFilter(h.getString("field"), ((JSONObject) alt).getString("op"), value(((JSONObject) alt).get("value"))));
            }
            filter.getHeadFilters().add(q);
        }
        JSONArray fast = Layout.array(lastQuery, "fast");
        if (!fast.isEmpty()) {
            FastFilter ff = new FastFilter();
            for (Object o : fast) {
                JSONObject f = (JSONObject) o;
                Map<String, List<Object>> m = new LinkedHashMap<>();
                m.put("FieldName", new ArrayList<>(Layout.array(f, "fields")));
                m.put("Value", new ArrayList<>(Layout.array(f, "values")));
                ff.getFastFilter().add(m);
            }
            filter.setFastFilter(ff);
        }
        queryParam.setFilter(filter);
        queryParam.setSortInfo(lastQuery.getString("sort"));
        queryParam.byBatchInfo().getCurrentBatchRows().clear();
        for (AbstractFormPlugin p : plugins) {
            if (p instanceof AbstractReportFormPlugin && !((AbstractReportFormPlugin) p).verifyQuery(queryParam)) {
                say("query not run");
                return;
            }
        }
        for (AbstractFormPlugin p : plugins) {
            if (p instanceof AbstractReportFormPlugin) {
                ((AbstractReportFormPlugin) p).beforeQuery(queryParam);
            }
        }
        DataSet result = runDataPlugin();
        ReportList grid = getControl(GRID);
        grid.rows().clear();
        grid.clearEntryState();
        for (Row r : result) {
            DynamicObject row = new DynamicObject(new DynamicObjectType(getEntityId()));
            String[] names = result.getRowMeta().getFieldNames();
            for (int i = 0; i < names.length; i++) {
                row.set(names[i], r.get(i));
            }
            for (AbstractReportColumn c : grid.getColumns()) {
                ReportColumn column = (ReportColumn) c;
                if (!row.values().containsKey(column.getFieldKey())) {
                    row.set(column.getFieldKey(), columnValue(column, row));
                }
            }
            grid.rows().add(row);
        }
        for (AbstractFormPlugin p : plugins) {
            if (p instanceof AbstractReportFormPlugin) {
                ((AbstractReportFormPlugin) p).afterQuery(queryParam);
            }
        }
        show(grid);
    }

    /** The data field a column shows: its data index, and for base data the display property under it. */
    private static String dataField(ReportColumn column) {
        String index = column.getDateIndex();
        if (index != null && "basedata".equals(column.getFieldType()) && column.getDisplayProp() != null) {
            return index + "." + column.getDisplayProp();
        }
        return index;
    }

    /** A column's value in a grid row: the data field; for base data a record holding the display property (and the id when queried). */
    private static Object columnValue(ReportColumn column, DynamicObject row) {
        Object value = row.values().get(dataField(column));
        String index = column.getDateIndex();
        if (value == null || !"basedata".equals(column.getFieldType()) || column.getDisplayProp() == null) {
            return value;
        }
        DynamicObject ref = new DynamicObject(new DynamicObjectType(index));
        ref.set(column.getDisplayProp(), value);
        if (row.values().get(index + ".id") != null) {
            ref.set("id", row.values().get(index + ".id"));
        }
        return ref;
    }

    private static Object value(Object v) {
        if (v instanceof JSONArray) {
            List<Object> list = new ArrayList<>();
            for (Object item : (JSONArray) v) {
                list.add(value(item));
            }
            return list;
        }
        return Values.fromJson(v, "");
    }

    private static void addCondition(FilterInfo filter, String field, Object raw) {
        if (raw instanceof JSONObject && (((JSONObject) raw).containsKey("from") || ((JSONObject) raw).containsKey("to"))) {
            JSONObject range = (JSONObject) raw;
            QFilter q = null;
            if (range.containsKey("from")) {
                Object from = value(range.get("from"));
                filter.getFilterItems().add(new FilterItemInfo(field, ">=", from));
                q = new QFilter(field, ">=", from);
            }
            if (range.containsKey("to")) {
                Object to = Values.rangeEnd(value(range.get("to")));
                filter.getFilterItems().add(new FilterItemInfo(field, "<", to));
                q = q == null ? new QFilter(field, "<", to) : q.and(new QFilter(field, "<", to));
            }
            filter.getQFilters().add(q);
            return;
        }
        Object v = value(raw);
        String op = v instanceof List ? "in" : "=";
        filter.getFilterItems().add(new FilterItemInfo(field, op, v));
        filter.getQFilters().add(new QFilter(field, op, v));
    }

    private DataSet runDataPlugin() {
        String className = layout.getString("dataPlugin");
        if (className == null) {
            return host.MemDataSet.empty();
        }
        AbstractReportListDataPlugin plugin;
        try {
            plugin = (AbstractReportListDataPlugin) Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("data plugin " + className, e);
        }
        plugin.setQueryParam(queryParam);
        try {
            DataSet batches = plugin.queryBatchBy(queryParam);
            if (batches == null) {
                return plugin.query(queryParam, null);
            }
            List<Object> rows = new ArrayList<>();
            for (Row r : batches) {
                rows.add(r);
            }
            ReportQueryParam.BatchInfo info = (ReportQueryParam.BatchInfo) queryParam.byBatchInfo();
            int per = Math.max(1, info.getCountPerBatch());
            DataSet all = null;
            for (int i = 0; i == 0 || i < rows.size(); i += per) {
                info.setCurrentBatchRows(new ArrayList<>(rows.subList(Math.min(i, rows.size()), Math.min(i + per, rows.size()))));
                DataSet part = plugin.query(queryParam, null);
                if (part.getRowMeta().getFields().length == 0) {
                    continue;
                }
                all = all == null ? part : all.union(part);
            }
            return all == null ? host.MemDataSet.empty() : all;
        } catch (RuntimeException e) {
            throw e;
        } catch (Throwable e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Prints the row count, a header of the shown columns and one line per row through say, where
     * the platform draws the grid in the client instead.
     */
    private void show(ReportList grid) {
        List<ReportColumn> shownColumns = new ArrayList<>();
        Map<?, ?> hidden = hiddenColumns();
        for (AbstractReportColumn c : grid.getColumns()) {
            ReportColumn column = (ReportColumn) c;
            if (isVisible(column.getFieldKey()) && !Boolean.TRUE.equals(hidden.get(column.getFieldKey()))) {
                shownColumns.add(column);
            }
        }
        Integer count = null;
        for (AbstractFormPlugin p : plugins) {
            if (p instanceof AbstractReportFormPlugin && count == null) {
                count = ((AbstractReportFormPlugin) p).resetDataCount();
            }
        }
        say("rows: " + grid.rows().size() + (count == null ? "" : " (count " + count + ")"));
        StringBuilder head = new StringBuilder("  #");
        for (ReportColumn c : shownColumns) {
            head.append(" | ").append(c.getFieldKey());
        }
        say(head.toString());
        for (int i = 0; i < grid.rows().size(); i++) {
            DynamicObject row = grid.rows().get(i);
            StringBuilder line = new StringBuilder("  ").append(i + 1);
            for (ReportColumn c : shownColumns) {
                line.append(" | ").append(cellText(c, row));
            }
            say(line.toString());
        }
    }

    /** The user's column setting of this report (Base64 map of column key to TRUE when hidden); empty when none is saved. */
    private Map<?, ?> hiddenColumns() {
        String setting = UserConfigServiceHelper.getSetting(RequestContext.get().getCurrUserId(), getEntityId() + "_" + GRID + "_reportcolumnsmap");
        return setting == null ? new LinkedHashMap<>() : (Map<?, ?>) SerializationUtils.deSerializeFromBase64(setting);
    }

    /** The text of a cell after the plugins' packageData; a date cell's format value is an array holding its text. */
    public String cellText(ReportColumn column, DynamicObject row) {
        Object v = row.get(column.getFieldKey());
        if (v instanceof DynamicObject && column.getDisplayProp() != null) {
            v = ((DynamicObject) v).get(column.getDisplayProp());
        }
        Object format;
        if (v instanceof java.util.Date || "date".equals(column.getFieldType()) || "datetime".equals(column.getFieldType())) {
            String text = v == null ? null : new java.text.SimpleDateFormat("datetime".equals(column.getFieldType())
                    ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").format(v instanceof java.util.Date ? v : Values.toDate(v.toString()));
            format = text == null ? null : new Object[]{text};
        } else {
            format = v == null ? null : Values.text(v);
        }
        PackageDataEvent e = new PackageDataEvent(column, row, format);
        for (AbstractFormPlugin p : plugins) {
            if (p instanceof AbstractReportFormPlugin) {
                ((AbstractReportFormPlugin) p).packageData(e);
            }
        }
        Object shownValue = e.getFormatValue();
        if (shownValue instanceof Object[]) {
            Object[] a = (Object[]) shownValue;
            shownValue = a.length == 0 ? null : a[0];
        }
        return shownValue == null ? "" : shownValue.toString();
    }

    @Override
    public Map<String, String> snapshot() {
        Map<String, String> state = super.snapshot();
        ReportList grid = getControl(GRID);
        if (grid != null) {
            state.put("selected rows", Arrays.toString(grid.getEntryState().getSelectedRows()));
        }
        for (FilterColumn c : filterColumns) {
            if (!c.getDefaultValues().isEmpty()) {
                state.put("filter " + c.getFieldName(), c.getDefaultValues().toString());
            }
        }
        return state;
    }

    /** Opens the base-data picker of a filter field: the plugins narrow it; the records it offers are printed. */
    public void f7(String field, String entity) {
        BeforeFilterF7SelectEvent e = new BeforeFilterF7SelectEvent(this, field, entity);
        for (AbstractFormPlugin p : plugins) {
            if (p instanceof AbstractReportFormPlugin) {
                ((AbstractReportFormPlugin) p).filterContainerBeforeF7Select(e);
            }
        }
        List<QFilter> filters = new ArrayList<>(e.getQfilters());
        filters.addAll(e.getCustomQFilters());
        StringBuilder offered = new StringBuilder("picker " + entity + ":");
        for (DynamicObject r : Store.get().load(entity, filters.toArray(new QFilter[0]), null)) {
            offered.append(' ').append(r.getString("name"));
        }
        say(offered.toString());
    }

    /** Selects report rows (counted from 1), as a person ticking them. */
    public void select(int... rows) {
        ReportList grid = getControl(GRID);
        grid.selectRows(rows, rows.length == 0 ? 0 : rows[0]);
    }
}
