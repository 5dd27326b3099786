// Stand-in for the host platform (kd.bos): turns a filter panel item into a query condition.
package kd.bos.entity.report.parser;

import kd.bos.entity.report.FilterItemInfo;
import kd.bos.orm.query.QFilter;

public interface IParser {
    QFilter buildQFilterByFilterItem(FilterItemInfo item);
}
