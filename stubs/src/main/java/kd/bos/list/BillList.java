// Stand-in for the host platform (kd.bos): the grid of a list form: its columns, the rows of the last query, the selection.
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.Control;

public class BillList extends Control {
    private final List<ListColumn> columns = new ArrayList<>();
    private final List<DynamicObject> rows = new ArrayList<>();
    private ListSelectedRowCollection selected = new ListSelectedRowCollection();
    private int focus = -1;

    public List<IListColumn> getShowListColumns() {
        return new ArrayList<>(columns);
    }

    public List<ListColumn> columns() {
        return columns;
    }

    /** The rows of the last query; row keys count from 0. */
    public List<DynamicObject> rows() {
        return rows;
    }

    /** Ticks rows by their keys; the first becomes the focused row. */
    public void select(int... rowKeys) {
        selected = new ListSelectedRowCollection();
        for (int r : rowKeys) {
            selected.add(new ListSelectedRow(rows.get(r).getPkValue(), r));
        }
        focus = rowKeys.length == 0 ? -1 : rowKeys[0];
    }

    /** A click on a row: it gets the focus, and becomes the selection unless it is already ticked. */
    public void focus(int rowKey) {
        if (selected.stream().noneMatch(r -> r.getRowKey() == rowKey)) {
            select(rowKey);
        }
        focus = rowKey;
    }

    public ListSelectedRowCollection getSelectedRows() {
        return selected;
    }

    public ListSelectedRow getCurrentSelectedRowInfo() {
        return focus < 0 ? null : new ListSelectedRow(rows.get(focus).getPkValue(), focus);
    }
}
