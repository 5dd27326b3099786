// Stand-in for the host platform (kd.bos): the rows of a report grid (counted from 1).
package kd.bos.report;

import kd.bos.dataentity.entity.DynamicObject;

public interface IReportListModel {
    DynamicObject getRowData(int row);
}
