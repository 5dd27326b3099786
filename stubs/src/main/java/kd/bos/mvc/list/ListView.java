// Stand-in for the host platform (kd.bos): an open list form over an entity: its filter panel, the query of the store
// with the plugins' filter and order, the grid, the selection.
package kd.bos.mvc.list;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import host.Layout;
import host.Store;
import host.Values;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.filter.FilterColumn;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.Toolbar;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.ListColumn;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.report.ReportView;
import kd.bos.orm.query.QFilter;

public class ListView extends FormView implements IListView {
    private static final String GRID = "billlistap";
    private final List<FilterColumn> filterColumns;
    private JSONObject lastQuery = new JSONObject();
    private boolean loaded;

    public ListView(FormShowParameter parameter, JSONObject layout, IFormView parent) {
        super(parameter, layout, parent);
        BillList grid = getListModel();
        for (Object o : Layout.array(layout, "columns")) {
            JSONObject c = (JSONObject) o;
            grid.columns().add(new ListColumn(c.getString("key"), c.getString("dataIndex"), c.getBooleanValue("header"), c.getString("type")));
        }
        filterColumns = ReportView.filterColumns(layout);
    }

    @Override
    public String getBillFormId() {
        return getEntityId();
    }

    @Override
    public BillList getListModel() {
        return getControl(GRID);
    }

    @Override
    public ListSelectedRowCollection getSelectedRows() {
        return getListModel().getSelectedRows();
    }

    /** Opens as a list does: the plugins hear the toolbar items unasked; columns, filter panel, then the first load. */
    @Override
    public boolean open() {
        for (Map.Entry<String, Object> e : layout.getJSONObject("controls").entrySet()) {
            if ("toolbar".equals(((JSONObject) e.getValue()).getString("type"))) {
                Toolbar toolbar = getControl(e.getKey());
                plugins.forEach(toolbar::addItemClickListener);
            }
        }
        if (!super.open()) {
            return false;
        }
        for (AbstractListPlugin p : listPlugins()) {
            p.beforeCreateListColumns(new BeforeCreateListColumnsArgs(this));
        }
        FilterContainerInitArgs args = new FilterContainerInitArgs(this, filterColumns);
        for (AbstractListPlugin p : listPlugins()) {
            p.filterContainerInit(args);
        }
        query(new JSONObject());
        return true;
    }

    private List<AbstractListPlugin> listPlugins() {
        List<AbstractListPlugin> list = new ArrayList<>();
        for (AbstractFormPlugin p : plugins) {
            if (p instanceof AbstractListPlugin) {
                list.add((AbstractListPlugin) p);
            }
        }
        return list;
    }

    @Override
    public void refresh() {
        query(lastQuery);
    }

    /** Updating the loaded grid shows its rows again, with the columns as they are now. */
    @Override
    public void updateView(String key) {
        if (GRID.equals(key) && loaded) {
            show(getListModel());
        }
    }

    /**
     * Loads the list: the filter panel's values ({"filter": {fieldName: value | [values] | {"from","to"}}} over its
     * defaults), the filter the list was opened with, the plugins' setFilter; then prints the rows after packageData.
     */
    public void query(JSONObject spec) {
        lastQuery = spec == null ? new JSONObject() : spec;
        Map<String, Object> values = new LinkedHashMap<>();
        for (FilterColumn c : filterColumns) {
            List<Object> defaults = c.getDefaultValues();
            if (!defaults.isEmpty()) {
                values.put(c.getFieldName(), defaults.size() == 1 ? defaults.get(0) : defaults);
            }
        }
        if (lastQuery.containsKey("filter")) {
            values.putAll(lastQuery.getJSONObject("filter"));
        }
        List<QFilter> filters = new ArrayList<>();
        values.forEach((field, v) -> filters.add(condition(field, v)));
        String orderBy = null;
        if (parameter instanceof ListShowParameter) {
            filters.addAll(((ListShowParameter) parameter).getListFilterParameter().getQFilters());
            orderBy = ((ListShowParameter) parameter).getListFilterParameter().getOrderBy();
        }
        SetFilterEvent e = new SetFilterEvent(this, orderBy);
        for (AbstractListPlugin p : listPlugins()) {
            p.setFilter(e);
        }
        filters.addAll(e.getCustomQFilters());
        BillList grid = getListModel();
        StringBuilder select = new StringBuilder("id");
        for (ListColumn c : grid.columns()) {
            select.append(',').append(c.getDataIndex()).append(c.getDataIndex().equals(c.getFieldKey()) ? "" : " as " + c.getFieldKey());
        }
        // The whole result is read at once (start 0, limit -1), and every row goes into the grid;
        // the platform's list instead loads its rows one page at a time.
        DataSet result = Store.get().query(getBillFormId(), select.toString(), filters.toArray(new QFilter[0]), e.getOrderBy(), 0, -1);
        grid.rows().clear();
        grid.select();
        String[] names = result.getRowMeta().getFieldNames();
        for (Row r : result) {
            DynamicObject row = new DynamicObject(new DynamicObjectType(getBillFormId()));
            for (int i = 0; i < names.length; i++) {
                row.set(names[i], r.get(i));
            }
            grid.rows().add(row);
        }
        loaded = true;
        show(grid);
    }

    private static QFilter condition(String field, Object raw) {
        if (raw instanceof Map && (((Map<?, ?>) raw).containsKey("from") || ((Map<?, ?>) raw).containsKey("to"))) {
            Map<?, ?> range = (Map<?, ?>) raw;
            QFilter from = range.containsKey("from") ? new QFilter(field, ">=", value(range.get("from"))) : null;
            QFilter to = range.containsKey("to") ? new QFilter(field, "<", Values.rangeEnd(value(range.get("to")))) : null;
            return from == null ? to : to == null ? from : from.and(to);
        }
        Object v = value(raw);
        return new QFilter(field, v instanceof List ? "in" : "=", v);
    }

    private static Object value(Object v) {
        if (v instanceof List) {
            List<Object> list = new ArrayList<>();
            for (Object item : (List<?>) v) {
                list.add(value(item));
            }
            return list;
        }
        return Values.fromJson(v, "");
    }

    private void show(BillList grid) {
        List<ListColumn> shown = new ArrayList<>();
        for (ListColumn c : grid.columns()) {
            if (c.getVisible() != 0) {
                shown.add(c);
            }
        }
        say("rows: " + grid.rows().size());
        StringBuilder head = new StringBuilder("  #");
        shown.forEach(c -> head.append(" | ").append(c.getFieldKey()));
        say(head.toString());
        for (int i = 0; i < grid.rows().size(); i++) {
            StringBuilder line = new StringBuilder("  ").append(i + 1);
            for (ListColumn c : shown) {
                line.append(" | ").append(cellText(c, grid.rows().get(i)));
            }
            say(line.toString());
        }
    }

    /** The text of a cell after the plugins' packageData; a date cell's format value is an array holding its text. */
    private String cellText(ListColumn column, DynamicObject row) {
        Object v = row.get(column.getFieldKey());
        Object format;
        if (v != null && (v instanceof java.util.Date || "date".equals(column.getType()))) {
            format = new Object[]{new SimpleDateFormat("yyyy-MM-dd").format(v instanceof java.util.Date ? v : Values.toDate(v.toString()))};
        } else {
            format = v == null ? null : Values.text(v);
        }
        PackageDataEvent e = new PackageDataEvent(column, row, format);
        for (AbstractListPlugin p : listPlugins()) {
            p.packageData(e);
        }
        Object shownValue = e.getFormatValue() instanceof Object[] ? ((Object[]) e.getFormatValue())[0] : e.getFormatValue();
        return shownValue == null ? "" : shownValue.toString();
    }

    /** Ticks rows (counted from 1, as printed). */
    public void select(int... rows) {
        int[] keys = new int[rows.length];
        for (int i = 0; i < rows.length; i++) {
            keys[i] = rows[i] - 1;
        }
        getListModel().select(keys);
    }

    /** A click on a hyperlink cell (row counted from 1); unless a plugin cancels, the host opens the row's record. */
    public void hyperlink(String field, int row) {
        BillList grid = getListModel();
        grid.focus(row - 1);
        HyperLinkClickArgs args = new HyperLinkClickArgs(new HyperLinkClickEvent(grid, field, row - 1));
        for (AbstractListPlugin p : listPlugins()) {
            p.billListHyperLinkClick(args);
        }
        if (!args.isCancel()) {
            BillShowParameter bill = new BillShowParameter();
            bill.setFormId(getBillFormId());
            bill.setPkId(grid.rows().get(row - 1).getPkValue());
            showForm(bill);
        }
    }

    @Override
    public Map<String, String> snapshot() {
        Map<String, String> state = super.snapshot();
        List<Integer> rows = new ArrayList<>();
        getSelectedRows().forEach(r -> rows.add(r.getRowKey() + 1));
        state.put("selected rows", rows.toString());
        return state;
    }
}
