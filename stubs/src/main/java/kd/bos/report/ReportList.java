// Stand-in for the host platform (kd.bos): the report grid: its columns, the rows of the last query, the selection.
package kd.bos.report;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.form.control.Control;
import kd.bos.form.events.HyperLinkClickListener;

public class ReportList extends Control {
    private final List<AbstractReportColumn> columns = new ArrayList<>();
    private final List<DynamicObject> rows = new ArrayList<>();
    private ReportEntryState entryState = new ReportEntryState();
    private final IReportListModel model = new IReportListModel() {
        public DynamicObject getRowData(int row) {
            return rows.get(row - 1);
        }
    };

    public List<AbstractReportColumn> getColumns() {
        return columns;
    }

    /** The rows of the last query (used by the host). */
    public List<DynamicObject> rows() {
        return rows;
    }

    public IReportListModel getReportModel() {
        return model;
    }

    public ReportEntryState getEntryState() {
        return entryState;
    }

    public int getTotalRecords() {
        return rows.size();
    }

    public void selectRows(int[] rows, int focus) {
        entryState.setSelectedRows(rows);
        entryState.getState().put("row", focus);
    }

    public void clearEntryState() {
        entryState = new ReportEntryState();
    }

    public void addHyperClickListener(HyperLinkClickListener listener) {
        listeners.add(listener);
    }
}
