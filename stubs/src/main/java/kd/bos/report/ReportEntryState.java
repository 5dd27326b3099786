// Stand-in for the host platform (kd.bos): the selected and focused rows of a report grid.
package kd.bos.report;

import java.util.HashMap;
import java.util.Map;

public class ReportEntryState {
    private int[] selectedRows = new int[0];
    private final Map<String, Object> state = new HashMap<>();

    public int[] getSelectedRows() {
        return selectedRows.clone();
    }

    public void setSelectedRows(int[] rows) {
        this.selectedRows = rows.clone();
    }

    public Map<String, Object> getState() {
        return state;
    }
}
