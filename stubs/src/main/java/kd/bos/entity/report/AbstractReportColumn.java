// Stand-in for the host platform (kd.bos): a column of a report grid.
package kd.bos.entity.report;

public abstract class AbstractReportColumn {
}
